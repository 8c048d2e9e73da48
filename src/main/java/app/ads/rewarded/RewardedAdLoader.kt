/*
 * Receives the rewarded ad load result for a request started by ConsentAdLoader, which also passes
 * in the spinner dialog it is showing. On failure it reports false and a message through the
 * shared callback. On success it puts up a fresh spinner and shows the ad, handing that spinner to
 * RewardedAdListener, which dismisses it once the ad opens or fails to show. In both cases the
 * spinner passed in is dismissed at the end.
 */
package app.ads.rewarded

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedAdLoader(private val activity: FragmentActivity, private val ad: RewardedAd, private val callback: ((Boolean, String, RewardedAd?) -> Unit)?, private val dialog: AlertDialog) :
    RewardedAdLoadCallback() {
    // the ad failed to load
    override fun onRewardedAdFailedToLoad(errorCode: Int) {
        // Only codes 0 to 3 reach the callback; any other code is just followed by dismissing the
        // spinner, so the caller hears nothing.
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
    override fun onRewardedAdLoaded() {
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
        val newDialog = AlertDialog.Builder(activity).apply {
            setCancelable(false)
            setView(layout)
        }.create()

        newDialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }


        // If isLoaded is false, only a log line is written and the callback is not invoked.
        if (ad.isLoaded) {
            ad.show(activity, RewardedAdListener(newDialog, callback, ad))
        } else {
            Log.d("AdManager", "The rewarded ad wasn't loaded yet.")
        }
        // The original spinner is dismissed only after newDialog is shown, so a spinner stays on
        // screen throughout.
        dialog.dismiss()

    }
}
