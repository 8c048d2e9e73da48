/*
 * Derives the current billing period from a Play Billing purchase. The constructor reads ids and
 * the purchase time from the purchase JSON, then moves the start date forward by whole elapsed
 * years. The end date is one period after that start. With no purchase, the start is the moment of
 * construction.
 */
package com.qualelia.footballsession.model

import android.util.Log

import com.android.billingclient.api.Purchase
import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Subscription(purchase: Purchase? = null) {
    var sku:String? = ""
    var orderId:String? = ""
    var purchaseToken:String? = ""
    var autoRenew:Boolean? = false
    var purchaseTime: Long? = null
    var period = Calendar.YEAR
    var duration = 1
    var startDate: Date

    init {
        val c = purchase?.originalJson?.let { JSONObject(it) }
        sku = purchase?.sku
        orderId =  c?.optString("orderId")
        purchaseTime = c?.optLong("purchaseTime")
        // Prefers the token key, falling back to the purchaseToken key.
        purchaseToken =  c?.run {
            optString("token",optString("purchaseToken"))
        }
        autoRenew =  c?.optBoolean("autoRenewing")

        val calendarStart = Calendar.getInstance()
        if (purchaseTime != null) {
            val millisecondDifference = Calendar.getInstance().timeInMillis - purchaseTime!!
            Log.d(TAG, "Difference: " + millisecondDifference.toString())
            Log.d(TAG, "Difference in year: " + millisecondDifference / (duration * 60 * 1000L))
            // Counts whole 365-day years since purchase, ignoring leap days. For example, 400 days
            // elapsed gives 1, and 800 gives 2.
            val yearDifference = (millisecondDifference / (duration * 365 * 24 * 60 * 60 * 1000L)).toInt()
            val cycle = yearDifference

            calendarStart.time = Date(purchaseTime!!)
            // Advances from the purchase date by cycle years, so a purchase made 800 days ago
            // starts 2 years after purchase. Under one year, the start stays at the purchase time.
            if (cycle >= 1) {
                calendarStart.add(period, cycle * duration)
            }
        }
        startDate = calendarStart.time
        Log.d(TAG, "Purchase date: " + Date(purchaseTime?:0).toString())
        Log.d(TAG, "Start date: " + startDate.toString())
    }


    fun getEndDate(): Date {
        Log.d(TAG, "End date: "  + (Calendar.getInstance().apply {
                time = startDate
                add(period, duration)
            }.time.toString()))
        return Calendar.getInstance().apply {
            time = startDate
            add(period, duration)
        }.time
    }

    /**
     * Formats the end date in the medium UK style, for example 5 Mar 2024.
     */
    fun getEndDateInString(): String = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.UK).format(getEndDate())

    companion object {
        const val TAG = "Subscription"
    }

}
