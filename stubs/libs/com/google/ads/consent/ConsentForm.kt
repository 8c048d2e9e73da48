// Stand-in for com.google.ads.consent.ConsentForm of Google's consent library (not served by a registry).
// show() opens a plain dialog with the offered options; the choice is stored in ConsentInformation.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL

class ConsentForm private constructor(private val builder: Builder) {

    /**
     * Always reports loaded and never calls onConsentFormError, which the library calls when its
     * form fails to load.
     */
    fun load() {
        Handler(Looper.getMainLooper()).post { builder.listener?.onConsentFormLoaded() }
    }

    fun show() {
        val options = mutableListOf<Pair<String, ConsentStatus>>()
        if (builder.personalized) options.add("Personalised ads" to ConsentStatus.PERSONALIZED)
        if (builder.nonPersonalized) options.add("Non-personalised ads" to ConsentStatus.NON_PERSONALIZED)
        val info = ConsentInformation.getInstance(builder.context)
        AlertDialog.Builder(builder.context)
            .setTitle("Ads")
            .setItems(options.map { it.first }.toTypedArray()) { _, which ->
                info.consentStatus = options[which].second
                builder.listener?.onConsentFormClosed(options[which].second, false)
            }
            .setOnCancelListener { builder.listener?.onConsentFormClosed(info.consentStatus, false) }
            .show()
        builder.listener?.onConsentFormOpened()
    }

    /**
     * privacyUrl is ignored; the library's form links to it.
     */
    class Builder(internal val context: Context, privacyUrl: URL?) {
        internal var listener: ConsentFormListener? = null
        internal var personalized = false
        internal var nonPersonalized = false

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }
        fun withPersonalizedAdsOption() = apply { personalized = true }
        fun withNonPersonalizedAdsOption() = apply { nonPersonalized = true }
        fun build() = ConsentForm(this)
    }
}
