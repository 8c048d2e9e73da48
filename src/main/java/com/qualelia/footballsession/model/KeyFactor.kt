/*
 * Model with a title and a primary theme, stored both as a nullable id and as an object. Equality
 * and hashing use pk only, and toString returns the title, or an empty string.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class KeyFactor {
    var pk = 0
    var title: String? = null
    var primary_theme: Int? = null
    var primary_theme_: PrimaryTheme? = null

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val that = o as KeyFactor
        return pk == that.pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return title ?: ""
    }

}
