/*
 * Model with a title and a primary theme whose id defaults to 0 rather than null. Equality and
 * hashing use pk only, and toString returns the title or an empty string.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class LearningOutcome {
    var pk = 0
    var title: String? = null
    var primary_theme = 0
    var primary_theme_: PrimaryTheme? = null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val item = o as LearningOutcome
        return pk == item.pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return title ?: ""
    }
}
