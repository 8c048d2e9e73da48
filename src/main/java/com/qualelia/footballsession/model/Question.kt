/*
 * Models an assessment question with a score, a type, hints and a segment. Related records appear
 * twice, as Gson-mapped int fields and as separately held objects with a trailing underscore.
 * Questions sort by four corner, then by segment, then by pk.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class Question : Comparable<Question>, Cloneable {

    companion object {
        private const val TAG = "--Question"

        val SCORE_INVALID = -1
        val SCORE_0 = 0
        val SCORE_25 = 25
        val SCORE_50 = 50
        val SCORE_75 = 75

        val TYPE_SLIDE = "A"
        val TYPE_YESNO = "B"
    }

    @field:SerializedName("report_type")
    var reportType: Int? = null
    var reportType_: ReportType? = null

    var segment: Int? = null
    var segment_: Segment? = null

    var pk: Int = 0
    var title: String? = null
    var type: String? = null
    /**
     * Starts at SCORE_INVALID (-1) until one of the quarter-step scores is set.
     */
    var score: Int = SCORE_INVALID

    var hint1: String? = null
    var hint2: String? = null
    var hint3: String? = null
    var hint4: String? = null

    var matrix: Array<Int?>? = null
    var matrixs_: MutableList<Matrix> = ArrayList()

    public override fun clone(): Question {
        // This is a shallow copy, so the clone shares matrix, matrixs_ and the linked objects with
        // the original.
        return super.clone() as Question
    }

    override fun compareTo(other: Question): Int {
        // Throws NullPointerException if either question lacks segment_ or its fourCorner_, so
        // both must be set before sorting.
        var result = this.segment_!!.fourCorner_!!.compareTo(other.segment_!!.fourCorner_!!)
        if (result == 0)
            result = this.segment_!!.compareTo(other.segment_!!)
        if (result == 0)
            result = this.pk.compareTo(other.pk)

        return result
    }
}
