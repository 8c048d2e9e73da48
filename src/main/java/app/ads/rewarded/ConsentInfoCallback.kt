/*
 * Merges the consent SDK's two callbacks into one two-argument function, so a caller such as
 * ConsentAction handles both outcomes in one place. Each outcome is logged under the
 * ConsentManager tag before action runs.
 */
package app.ads.rewarded

import android.content.Context
import android.util.Log
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus

/**
 * Passes the result of a consent information request to action: true with the status, or false
 * with none when the request failed.
 */
class ConsentInfoCallback(
    private val action: (Boolean, ConsentStatus?) -> Unit,
    info: ConsentInformation,
    flag: Boolean,
    context: Context
) : ConsentInfoUpdateListener {
    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
        Log.d("ConsentManager", "Consent status: $consentStatus")
        action(true, consentStatus)
    }

    override fun onFailedToUpdateConsentInfo(reason: String?) {
        Log.d("ConsentManager", "Consent info update failed: $reason")
        // The failure reason goes only to the log. action learns only that the request failed.
        action(false, null)
    }
}
