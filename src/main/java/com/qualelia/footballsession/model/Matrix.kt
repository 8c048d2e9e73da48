/*
 * Links a position, an age group and a report type, each held as an id and as an object, to a
 * float weight. Gson reads the ids from the age_group and report_type keys.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName

class Matrix {
    var pk = 0
    var position: Int? = null
    var position_: Position? = null

    @field:SerializedName("age_group")
    var ageGroup: Int? = null
    var ageGroup_: AgeGroup? = null

    @field:SerializedName("report_type")
    var reportType: Int? = null
    var reportType_: ReportType? = null
    var weight = 0f
}
