/*
 * Model with a title and short and long hints. Equality and hashing use pk, toString returns the
 * title or an empty string, and ordering compares titles.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class Phase : Comparable<Phase> {
    var pk = 0
    var title: String? = null
    var short_hint: String? = null
    var long_hint: String? = null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val phase = o as Phase
        return pk == phase.pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return title ?: ""
    }

    /**
     * Ignores case, so "Attack" against "attack" gives 0. A null title compares as 0 with
     * anything, while a set title needs other.title to be non-null.
     */
    override fun compareTo(other: Phase): Int {
        return if (title != null) title!!.compareTo(other.title!!, ignoreCase = true) else 0
    }
}
