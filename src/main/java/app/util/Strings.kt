/*
 * Kotlin extensions for trimming typed text and for showing a Play Billing subscription period.
 */
package app.util

import com.android.billingclient.api.SkuDetails

/** An email or other typed text without surrounding blanks. */
fun String.normalize(): String = trim()

/** The subscription period as text after a price: "P1Y" gives "/ year", "P3M" gives "/ 3 months". */
fun SkuDetails.getPeriodText(): String {
    // Only the first number-unit pair counts, so "P1Y2M" gives "/ year". Text with no match gives
    // "".
    val m = Regex("P(\\d+)([YMWD])").find(subscriptionPeriod) ?: return ""
    val unit = mapOf("Y" to "year", "M" to "month", "W" to "week", "D" to "day")[m.groupValues[2]]
    return if (m.groupValues[1] == "1") "/ $unit" else "/ ${m.groupValues[1]} ${unit}s"
}
