/*
 * Holds one generated report as nullable fields, read from JSON by key name, with Gson's
 * SerializedName fixing the segments key in Summary. The nested Summary and Profile classes carry
 * each summary's text, segments and four-corner value, and the player's details with an overall
 * score.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName
import java.util.Date

class ReportResult {

    var report_link: String? = null
    var report_link_pdf: String? = null
    var fc_model: String? = null
    var created_at: Date? = null
    var uuid: String? = null
    var profile: Profile? = null
    var important: String? = null
    var about: String? = null
    var further: String? = null
    var summary: Array<Summary>? = null
    var comment: String? = null

    /**
     * Declared inner, so every Summary belongs to an enclosing ReportResult instance.
     */
    inner class Summary {
        var text: String? = null
        var diagram_text: String? = null
        @SerializedName("segments")
        var segments: Array<Segment>? = null
        var fourCorner: FourCorner? = null
        var body_start_header: String? = null
    }

    inner class Profile {
        var player_name: String? = null
        var player_email: String? = null
        var body_shape: String? = null
        var body_height: String? = null
        /**
         * Unlike the other fields this is non-null and starts at 0f.
         */
        var overall_score: Float = 0f
        var report_type: String? = null
        var age_group: String? = null
        var position: String? = null
    }

    companion object {
        private const val TAG: String = "--ReportResult"
    }
}
