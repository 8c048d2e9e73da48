/*
 * Red flag hint tied to a four corner, an age group, report types and positions. Each link is held
 * both as Gson-mapped int ids and as a separate list or object of records.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class RedFlag {

    var pk: Int = 0

    var hint: String? = null

    var four_corner: Int? = null
    var fourCorner_: FourCorner? = null

    @field:SerializedName("report_type")
    var reportTypes: Array<Int?>? = null
    /**
     * The object lists start empty and are not filled from the id arrays here.
     */
    var reportTypes_: MutableList<ReportType?> = ArrayList()

    @field:SerializedName("age_group")
    var ageGroup: Int? = null
    var ageGroup_: AgeGroup? = null

    var positions: Array<Int?>? = null
    var positions_: MutableList<Position?> = ArrayList()
}
