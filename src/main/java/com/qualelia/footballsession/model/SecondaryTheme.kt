/*
 * Models a secondary theme whose identity is its pk alone, while its display text and sort order
 * come from its title.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class SecondaryTheme:Comparable<SecondaryTheme>{
    var pk: Int = 0
    var title: String? = null
    var primary_theme: Int = 0
    var primary_theme_: PrimaryTheme? = null

    override fun toString() = title?:""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a subclass instance never equals a
        // SecondaryTheme, even when the pk matches.
        if (other == null || SecondaryTheme::class.java != other.javaClass) return false
        other as SecondaryTheme
        return this.pk == other.pk
    }

    override fun hashCode(): Int = Objects.hash(this.pk)

    /**
     * A theme with a null title sorts first; two null titles compare equal.
     */
    override fun compareTo(other: SecondaryTheme): Int {
        return compareValues(this.title, other.title)
    }

}
