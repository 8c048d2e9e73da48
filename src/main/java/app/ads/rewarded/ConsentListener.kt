/*
 * Follows the consent form's lifecycle. It shows the form stored in ConsentFormHolder when loading
 * finishes and writes a closing status to the shared ConsentInformation. The other events are only
 * logged.
 */
package app.ads.rewarded

import android.util.Log
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.qualelia.footballsession.view.MainActivity

/**
 * Shows the drawer's consent form once it has loaded and stores the choice made in it.
 */
class ConsentListener(owner: ConsentFormOwner, private val activity: MainActivity) : ConsentFormListener() {
    override fun onConsentFormLoaded() {
        // Nothing is shown while the activity is finishing, or when the holder is empty.
        if (!activity.isFinishing) ConsentFormHolder.form?.show()
    }

    override fun onConsentFormOpened() {
        Log.d("ConsentManager", "Consent form opened")
    }

    override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
        // A null status leaves the stored status as it was.
        if (consentStatus != null) ConsentInformation.getInstance(activity).consentStatus = consentStatus
    }

    override fun onConsentFormError(reason: String?) {
        Log.d("ConsentManager", "Consent form error: $reason")
    }
}
