/*
 * Models a session holding drills, note text and an optional programme, theme and age level.
 * Sessions sort so the most recently updated comes first, and a helper packs their labels into an
 * analytics Bundle.
 */
package com.qualelia.footballsession.model

import android.os.Bundle

import com.google.gson.annotations.SerializedName

import java.util.Date

class Session: Comparable<Session> {
    var pk: Int = -1

    var title: String? = null

    var programme: Programme? = null

    var secondaryTheme: SecondaryTheme? = null

    var note = ""
    var delete: Boolean = false

    /**
     * A missing programme or age level becomes an empty string, while the title may be put as
     * null.
     */
    fun onCreateAnalyticsBundle() = Bundle().apply {
        putString("title", title)
        putString("programme", programme?.title ?: "")
        putString("age_level", ageLevel?.title ?: "")
    }

    /**
     * Built from note's value at construction, so later assignments to note do not update it.
     */
    var noteObject: Note = Note() .apply { text = note;title = "Session Note"}

    @SerializedName("age_level") var ageLevel:AgeLevel? = null

    var createdDate: Date = Date(1)

    var updatedDate: Date = Date(1)

    var drills: MutableList<Drill> = ArrayList()

    override fun toString(): String {
        return title ?:""
    }

    override fun compareTo(other: Session): Int {
        return other.updatedDate.compareTo(updatedDate)
    }

}
