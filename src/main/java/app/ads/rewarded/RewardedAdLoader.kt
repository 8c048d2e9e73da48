package app.ads.rewarded

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import g.b.c.f_2
import g.n.b.e_2

/**
 * Handles the result of one rewarded ad load. Every outcome dismisses the dialog passed in. A
 * failed load reaches callback with false and a message for the user.
 */
class RewardedAdLoader(private val activity: e_2, private val ad: b.d.b.c.a.c0.b_2, private val callback: ((Boolean, String, b.d.b.c.a.c0.b_2?) -> Unit)?, private val dialog: f_2) :
    b.d.b.c.a.c0.d() {
    // the ad failed to load
    override fun a(errorCode: Int) {
        // Codes outside 0..3 are not logged and do not invoke callback, so the caller gets no
        // result; only the dialog is dismissed.
        when (errorCode) {
            0 -> {
                Log.d("AdManager", "$errorCode - ERROR_CODE_INTERNAL_ERROR")
                callback?.invoke(false, "An invalid response was received from the ad server.", ad)
            }
            1 -> {
                Log.d("AdManager", "$errorCode - ERROR_CODE_INVALID_REQUEST")
                callback?.invoke(false, "The ad request was invalid.", ad)
            }
            2 -> {
                Log.d("AdManager", "$errorCode - ERROR_CODE_NETWORK_ERROR")
                callback?.invoke(
                    false,
                    "Please ensure you have network connectivity.",
                    ad
                )
            }
            3 -> {
                Log.d("AdManager", "$errorCode - ERROR_CODE_NO_FILL")
                callback?.invoke(
                    false,
                    "No ad was returned due to lack of ad inventory.",
                    ad
                )
            }
        }
        dialog.dismiss()

    }

    // the ad was loaded
    override fun b() {
        Log.d("AdManager", "Ad Loaded")
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val bar = ProgressBar(activity)
        bar.isIndeterminate = true
        bar.layoutParams = params
        val layout = LinearLayout(activity)
        layout.addView(bar)
        // non-cancelable dialog showing only the progress bar
        val newDialog = f_2.a(activity).apply {
            a.m = false
            a.q = layout
        }.a()

        newDialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }


        if (ad.a()) {
            // RewardedAdListener gets newDialog and dismisses it when the ad opens or fails to
            // show.
            ad.b(activity, RewardedAdListener(newDialog, callback, ad))
        } else {
            Log.d("AdManager", "The rewarded ad wasn't loaded yet.")
        }
        // The first dialog is dismissed only after newDialog is shown, so a progress indicator
        // stays on screen during the handoff.
        dialog.dismiss()

    }
}
