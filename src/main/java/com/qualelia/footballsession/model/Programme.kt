/*
 * Describes a programme with a code, long and short hints and age levels. Identity is pk alone,
 * and toString yields the title or an empty string.
 */
package com.qualelia.footballsession.model

import java.util.Objects

class Programme {

    companion object{
        const val ADVANCED_PROFESSIONAL_PATHWAY = "GOALKEEPING_ADVANCED_PATHWAYS"
        const val COMMUNITY_DEVELOPMENT_PROGRAMME = "GOALKEEPING_COMMUNITY_LEVEL"
    }

    var pk: Int = 0
    var title: String? = null
    var code: String? = null

    var long_hint: String? = null
    var short_hint: String? = null

    /**
     * Starts empty, and nothing in this class fills it or keeps it in step with age_levels.
     */
    var ageLevels_: MutableList<AgeLevel> = mutableListOf()
    var age_levels: IntArray? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match means a subclass instance never equals a Programme.
        if (other == null || Programme::class.java != other.javaClass) return false
        return pk == (other as Programme).pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        return title ?: ""
    }
}
