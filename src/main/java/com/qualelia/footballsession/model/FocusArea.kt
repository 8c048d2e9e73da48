/*
 * Model with a title and a primary theme, stored both as an id and as an object. Equality and
 * hashing use pk alone, and toString returns the title, or an empty string when it is null.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class FocusArea {
    var pk = 0
    var title: String? = null
    var primary_theme: Int? = null
    var primary_theme_: PrimaryTheme? = null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val focusArea = o as FocusArea
        return pk == focusArea.pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return title ?: ""
    }
}
