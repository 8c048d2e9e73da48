// Stand-in for com.google.ads.consent.ConsentInformation of Google's consent library (not served by a registry).
// It asks no server: the status is UNKNOWN until a choice is stored (in SharedPreferences), and the
// location counts as "in the EEA or unknown" unless a test's own call sets inEeaOrUnknown to false.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentInformation private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString("status", null) ?: ConsentStatus.UNKNOWN.name)
        set(value) = prefs.edit().putString("status", value.name).apply()

    val isRequestLocationInEeaOrUnknown: Boolean = inEeaOrUnknown

    /**
     * publisherIds is ignored and the failure callback is never called, unlike the library.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(consentStatus) }
    }

    companion object {
        @JvmStatic var inEeaOrUnknown = true

        @JvmStatic
        fun getInstance(context: Context) = ConsentInformation(context.applicationContext)
    }
}
