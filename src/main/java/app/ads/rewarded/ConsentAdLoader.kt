/*
 * Handles the watch-video button. It dismisses the prompt, shows a transparent, non-cancelable
 * progress spinner and requests a rewarded ad whose load result goes to RewardedAdLoader. The
 * request is marked non-personalized when the stored consent status is NON_PERSONALIZED. The
 * outcome comes back through remoteCallback, which either reports the earned reward to the caller
 * or backs out of the screen and shows any error message.
 */
package app.ads.rewarded

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd

class ConsentAdLoader(
    private val activity: AppCompatActivity, private val adUnitId: String,
    private val onRewardCallback: ((Boolean) -> Unit),
    private val numAdRequestRetries: Boolean, private val endSessionOnNoRewardedAds: Boolean
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()

        // isShown is true only when RewardedAdListener saw the reward earned before the ad closed;
        // load failures from RewardedAdLoader always pass false with an error text.
        val remoteCallback = { isShown: Boolean, errorMsg: String, ad: RewardedAd? ->
            if (isShown) {
                onRewardCallback.invoke(true)
                // A reward resets the retry counter shared with RewardedAdDialogs, so later calls
                // with retries enabled again skip the dialog four times.
                if (numAdRequestRetries) RewardedAdDialogs.remainingRetries = 4
            } else {
                if (endSessionOnNoRewardedAds) activity.onBackPressed()
                // Closing the ad without a reward passes an empty message, so no toast appears in
                // that case.
                if (errorMsg.isNotEmpty()) Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show()
            }
        }

        val ad = RewardedAd(activity, adUnitId)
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
        val dialog = AlertDialog.Builder(activity).apply {
            setCancelable(false)
            setView(layout)
        }.create()

        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }

        val loadCallback = RewardedAdLoader(activity, ad, remoteCallback, dialog)
        val consentInformation = ConsentInformation.getInstance(activity)
        val consentStatus = synchronized(consentInformation) { consentInformation.consentStatus }
        Log.d("AdManager", "ConsentManager - Status - $consentStatus")
        Log.d("AdManager", "ConsentManager - REFERENCE - NON_PERSONALIZED - ${ConsentStatus.NON_PERSONALIZED}")
        val adRequest = if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
            val extras = Bundle()
            // The extra "npa"="1" in the AdMob adapter extras asks for non-personalized ads; any
            // other consent status, including unknown, gets a plain request.
            extras.putString("npa", "1")
            val builder = AdRequest.Builder()
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            builder.build()
        } else {
            AdRequest.Builder().build()
        }

        // request the ad; the result goes to loadCallback
        ad.loadAd(adRequest, loadCallback)
    }

}
