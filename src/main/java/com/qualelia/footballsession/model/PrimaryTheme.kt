package com.qualelia.footballsession.model

import java.util.Objects

class PrimaryTheme : Comparable<PrimaryTheme> {

    var pk: Int = 0
    var title: String? = null

    /**
     * Alphabetical by title; a null title sorts first and two null titles compare equal.
     */
    override fun compareTo(other: PrimaryTheme): Int {
        return compareValues(this.title, other.title)
    }

    /**
     * Equality goes by pk alone.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || PrimaryTheme::class.java != other.javaClass) return false
        return pk == (other as PrimaryTheme).pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return title ?: ""
    }
}
