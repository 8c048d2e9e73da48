/*
 * Describes one report kind that is identified by pk, sorted by order and displayed by its title.
 * It carries the permitted age group and position ids next to lists for the resolved objects.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName
import java.util.Objects

class ReportType : Comparable<ReportType> {

    var pk: Int = 0

    var title : String? = null

    var description : String? = null

    var short_hint : String? = null

    var order: Int = 0

    /**
     * The JSON key age_groups fills this camel-case property.
     */
    @SerializedName("age_groups")
    var ageGroups: Array<Int>? = null
    var ageGroups_ = mutableListOf<AgeGroup?>()

    var positions : Array<Int>? = null
    var positions_ = mutableListOf<Position?>()

    var code : String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so subclasses never equal a ReportType.
        if (other == null || javaClass != other.javaClass) return false
        val that = other as ReportType
        return pk == that.pk
    }

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        // A null title displays as an empty string.
        return this.title.orEmpty()
    }

    override fun compareTo(other: ReportType): Int {
        // Sorting uses order alone, while equals uses pk.
        return this.order.compareTo(other.order)
    }

    companion object {
        val CODE_OPTIMUM = "OPTIMUM"
        val CODE_INITIAL = "INITIAL"
        val CODE_COMPREHENSIVE = "COMPREHENSIVE"
    }
}
