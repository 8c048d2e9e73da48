/*
 * Turns a consent callback into a plain block. Both arguments are ignored, so block runs the same
 * way after success or failure.
 */
package app.ads.rewarded

import androidx.fragment.app.FragmentActivity
import com.google.ads.consent.ConsentStatus

/**
 * Runs block on the UI thread once the consent information has been asked for, whatever it said.
 */
class ConsentAction(private val activity: FragmentActivity, private val block: () -> Unit) :
    (Boolean, ConsentStatus?) -> Unit {
    override fun invoke(updated: Boolean, status: ConsentStatus?) {
        activity.runOnUiThread(block)
    }
}
