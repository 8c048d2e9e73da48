/*
 * A drill record read from JSON, whose integer fields and arrays refer by id to reference entries.
 * Equality and hashing use pk only. The natural order puts unlocked_ drills first, then sorts by
 * coach rating descending, then by primary_theme descending, then by pk ascending.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName
import java.util.Objects

class Drill : Comparable<Drill> {
    var pk = 0
    var title: String? = null
    var equipment: String? = null
    var organization: String? = null
    var summary: String? = null

    @SerializedName("age_group")
    var age_level: Array<Int?>? = null
    var key_factors: Array<Int?>? = null

    @SerializedName("four_corners")
    var fourCorners: Array<Int?>? = null

    @SerializedName("programmes_field")
    var programmes: Array<Int?>? = null
    var learning_outcomes: Array<Int?>? = null
    var variation_up: String? = null
    var variation_down: String? = null
    var primary_theme: Int? = null
    var secondary_theme: Int? = null
    var purpose: Int? = null
    var phase: Int? = null
    var coach_rating: String? = null
    var focus_areas: Array<Int?>? = null
    var diagram: String? = null
    /**
     * compareTo orders by this flag; unlocked is not read in this class.
     */
    var unlocked_ = false
    var unlocked = false

    var programmes_: MutableList<Programme> = ArrayList()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (null == other || Drill::class.java != other.javaClass) return false
        val drill = other as Drill
        return pk == drill.pk
    }

    /**
     * Throws if coach_rating is null or not an integer, and compareTo then fails too.
     */
    fun getCoachRating(): Int = coach_rating!!.toInt()

    override fun hashCode(): Int = Objects.hashCode(pk)
    override fun toString(): String {
        return title ?: ""
    }

    override fun compareTo(other: Drill): Int {
        if (unlocked_ && !other.unlocked_) return -1
        if (!unlocked_ && other.unlocked_) return 1
        // The operands are swapped so that higher ratings sort first: ratings 5 and 3 give the
        // 5-rated drill first.
        var compare = other.getCoachRating().compareTo(getCoachRating())
        if (compare == 0) {
            // Also swapped, so the higher theme id comes first; a null primary_theme on either
            // drill throws.
            compare = other.primary_theme!!.compareTo(primary_theme!!)
            if (compare == 0)
                compare = pk.compareTo(other.pk)
        }
        return compare
    }
}
