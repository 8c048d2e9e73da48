/*
 * Models an ordered, scored segment. Equality and hashing use only pk, while sorting uses order.
 * As a result, segments that are equal can sort apart, and distinct segments can tie.
 */
package com.qualelia.footballsession.model

import app.fragment.ExcludeField
import com.google.gson.annotations.SerializedName

import java.util.Objects

class Segment: Comparable<Segment> {
    var pk: Int = 0
    var order: Int = 0
    var title: String? = null
    var definition: String? = null
    var score:Float = 0f;
    var highscore_text: String? = null
    @SerializedName("four_corner") var four_corner:Int? = null
    /**
     * Carries ExcludeField, unlike the raw four_corner id above it, which Gson maps from the
     * "four_corner" key.
     */
    @ExcludeField var fourCorner_: FourCorner? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || Segment::class.java != other.javaClass) return false
        other as Segment
        return this.pk == other.pk
    }

    override fun hashCode(): Int = Objects.hash(this.pk)

    override fun compareTo(other: Segment): Int {
        return order.compareTo(other.order)
    }

}
