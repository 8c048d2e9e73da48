/*
 * Lookup value for a position. Equality and hashing use pk alone, so the title never distinguishes
 * two positions.
 */
package com.qualelia.footballsession.model

import java.util.Objects

data class Position(var pk: Int = 0, var title: String? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match means a subclass instance never equals a Position.
        if (other == null || Position::class.java != other.javaClass) return false
        return pk == (other as Position).pk
    }


    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        // Shows an empty string when title is null.
        return title ?: ""
    }
}
