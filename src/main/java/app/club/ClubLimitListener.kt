/*
 * Receives whether another club may be added, from ClubAdapter after deletions.
 */
package app.club

interface ClubLimitListener {
    fun setCanAdd(canAdd: Boolean)
}
