// Stand-in for com.google.ads.consent.ConsentFormListener of Google's consent library (not served by a registry).
package com.google.ads.consent

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {}
    open fun onConsentFormError(reason: String?) {}
}
