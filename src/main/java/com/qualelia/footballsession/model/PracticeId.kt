/*
 * Identifies a practice entry by its drill pk. Equality, hashing and ordering all use drill_pk
 * alone, so date, delete and new never distinguish two ids.
 */
package com.qualelia.footballsession.model

import java.util.Date

data class PracticeId(var drill_pk : Int = -1,
                      var date : Date = Date(1),
                      var delete : Boolean = false,
                      var new: Boolean = true) : Comparable<PracticeId> {


    override fun compareTo(other: PracticeId): Int {
        // The comparison is reversed, so a larger drill_pk sorts first; for example, 7 comes
        // before 3.
        return other.drill_pk.compareTo(this.drill_pk)
    }

    override fun equals(other: Any?): Boolean {
        return other is PracticeId && this.drill_pk == other.drill_pk
    }

    override fun hashCode(): Int {
        return this.drill_pk
    }

    override fun toString(): String {
        return "PracticeId(pk=$drill_pk, date=$date, delete=$delete)"
    }


}
