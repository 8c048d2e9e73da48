/*
 * Wraps the Gson-parsed report_list and hands the records back newest first.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName
import java.util.Date

class ReportRecords {
    @field:SerializedName("report_list")
    var reportRecords: Array<ReportRecord>? = null
        get() {
            // Sorts the array in place on every read, so every caller sees the stored array
            // reordered by created_date, descending.
            field?.sort()
            return field
        }

    class ReportRecord : Comparable<ReportRecord>{
        var player_name: String? = null
        var player_photo: String? = null
        var player_email: String? = null
        var report_link: String? = null
        var age_group: String? = null
        var position: String? = null
        var source_url: String? = null
        var url: String? = null
        var uuid: String? = null
        var report_type: String? = null
        var report_link_pdf: String? = null
        /**
         * The Date(0) default sorts records that lack a created_date last.
         */
        var created_date: Date = Date(0)
        var updated_date: Date = Date(0)

        override fun toString(): String {
            return player_name ?: ""
        }

        /**
         * The arguments are swapped for descending order, so a later date compares lower.
         */
        override fun compareTo(other: ReportRecord): Int = other.created_date.compareTo(created_date)
    }
}
