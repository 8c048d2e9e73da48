/*
 * Holds a hint text and description for one report type, restricted to age group and position ids,
 * with lists for the resolved objects.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName
import java.util.Objects

class ReportTypeHint {

    var pk: Int = 0
    var reportType: ReportType? = null

    /**
     * -1 is the value before any report type id is set.
     */
    var report_type: Int = -1

    var short_hint: String? = "-"
    var description: String? = "-"

    @SerializedName("age_groups")
    var ageGroups: Array<Int>? = null
    var ageGroups_ = mutableListOf<AgeGroup>()

    var positions: Array<Int>? = null
    var positions_ = mutableListOf<Position>()

    override fun hashCode(): Int {
        return Objects.hash(pk)
    }

    override fun toString(): String {
        // Prints "null hint" when reportType or its title is missing.
        return "${reportType?.title} hint"
    }
}
