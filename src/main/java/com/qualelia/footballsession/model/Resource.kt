/*
 * Holds a Gson-mapped resource with raw package and application id arrays beside lists for the
 * resolved objects, and sorts unlocked resources before locked ones, then by title.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName

class Resource : Comparable<Resource> {
    var pk: Int = 0
    var title: String? = null
    var description: String? = null
    var file: String? = null
    var unlocked: Boolean = false
    var packages: Array<Int>? = null
    var packages_: MutableList<Package> = mutableListOf()
    @SerializedName("mobile_applications")
    var applications: Array<Int>? = null
    var applications_: MutableList<MobileApplication> = mutableListOf()

    override fun compareTo(other: Resource): Int {
        return when {
            unlocked && !other.unlocked -> -1
            !unlocked && other.unlocked -> 1
            else -> title.toString().compareTo(other.title.toString())
        }
    }
}
