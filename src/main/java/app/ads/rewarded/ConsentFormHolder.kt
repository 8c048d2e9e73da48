/*
 * Shared slot for the consent form that ConsentListener shows once it has loaded.
 */
package app.ads.rewarded

import com.google.ads.consent.ConsentForm

/** The consent form opened from the drawer, shown once it has loaded. */
object ConsentFormHolder {
    var form: ConsentForm? = null
}
