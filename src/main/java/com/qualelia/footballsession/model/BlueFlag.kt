/*
 * Gson maps the keys "report_type" and "age_group" onto reportTypes and ageGroup. The underscore
 * fields start null or empty and hold model objects beside the Int ids.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName

class BlueFlag {
    var pk: Int = 0
    var hint: String? = null

    var segment: Int? = null
    var segment_: Segment? = null

    @field:SerializedName("report_type")
    var reportTypes: Array<Int?>? = null
    var reportTypes_: MutableList<ReportType?> = ArrayList()

    @field:SerializedName("age_group")
    var ageGroup: Int? = null
    var ageGroup_: AgeGroup? = null

    var positions: Array<Int?>? = null
    var positions_: MutableList<Position?> = ArrayList()
}
