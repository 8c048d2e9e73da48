/*
 * FormAdapter calls it on a type-2 row's destination before showing it.
 */
package app.form

/**
 * A picker opened from a form row is told that row's position, which comes back as Slot.index.
 */
interface ItemSelectListener {
    fun setSelectedPosition(position: Int)
}
