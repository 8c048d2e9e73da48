/*
 * Holds subscription display text for a package id, mapped from the JSON "package" key. Hashing
 * uses pk, and toString returns the title.
 */
package com.qualelia.footballsession.model

import com.google.gson.annotations.SerializedName

import java.util.Objects

class SubscriptionText {
    var pk: Int = 0

    var title: String = "-"

    var description: String? = "-"

    var content: String? = "-"

    @SerializedName("package")
    var packageId: Int = -1
    var packageObject: Package? = null

    override fun hashCode(): Int = Objects.hash(this.pk)
    override fun toString(): String = title
}
