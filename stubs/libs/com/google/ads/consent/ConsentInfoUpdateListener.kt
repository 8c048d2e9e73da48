// Stand-in for com.google.ads.consent.ConsentInfoUpdateListener of Google's consent library (not served by a registry).
package com.google.ads.consent

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(reason: String?)
}
