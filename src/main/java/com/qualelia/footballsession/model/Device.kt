/*
 * A device record whose natural order is by title alone, so sorting lists devices alphabetically.
 */
package com.qualelia.footballsession.model

import java.util.Date

data class Device (
    var app_id: String?,
    var title: String,
    var updated_at: Date?,
):Comparable<Device>{
    override fun compareTo(other: Device): Int = title.compareTo(other.title)
}
