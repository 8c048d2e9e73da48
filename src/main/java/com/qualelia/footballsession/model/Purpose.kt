/*
 * Lookup value with a pk and a title. Equality and hashing use pk alone, and display shows the
 * title or an empty string.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class Purpose {

    var pk: Int = 0
    var title: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class check keeps equals symmetric with subclasses.
        if (other == null || Purpose::class.java != other.javaClass) return false
        return pk == (other as Purpose).pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return title ?: ""
    }
}
