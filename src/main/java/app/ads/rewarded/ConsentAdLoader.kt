package app.ads.rewarded

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import b.d.b.c.e.a.ei2
import b.d.b.c.e.a.fi
import b.d.b.c.e.a.ii
import b.d.b.c.e.a.jl2
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import g.b.c.f_2
import g.b.c.g_2

/**
 * Click handler that shows a progress dialog, builds an ad request that follows the stored consent
 * status, and starts the load.
 */
class ConsentAdLoader(
    private val activity: g_2, private val adUnitId: String,
    private val onRewardCallback: ((Boolean) -> Unit),
    private val numAdRequestRetries: Boolean, private val endSessionOnNoRewardedAds: Boolean
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()

        // The first argument is true only when RewardedAdListener saw a reward.
        // onRewardCallback(false) is never called from here.
        val remoteCallback = { isShown: Boolean, errorMsg: String, ad: b.d.b.c.a.c0.b_2? ->
            if (isShown) {
                onRewardCallback.invoke(true)
                if (numAdRequestRetries) RewardedAdDialogs.remainingRetries = 4
            } else {
                // On any failure or unrewarded close, the activity backs out when
                // endSessionOnNoRewardedAds is set.
                if (endSessionOnNoRewardedAds) activity.onBackPressed()
                // An empty message, as sent when the ad closes without a reward, shows no toast.
                if (errorMsg.isNotEmpty()) Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show()
            }
        }

        val ad = b.d.b.c.a.c0.b_2(activity, adUnitId)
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
        val dialog = f_2.a(activity).apply {
            a.m = false
            a.q = layout
        }.a()

        dialog.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            show()
        }

        // RewardedAdLoader dismisses this dialog on every load result it handles.
        val loadCallback = RewardedAdLoader(activity, ad, remoteCallback, dialog)
        val consentInformation = ConsentInformation.d(activity)
        val consentStatus = synchronized(consentInformation) { consentInformation.h().b() }
        Log.d("AdManager", "ConsentManager - Status - $consentStatus")
        Log.d("AdManager", "ConsentManager - REFERENCE - NON_PERSONALIZED - ${ConsentStatus.NON_PERSONALIZED}")
        val currentInformation = ConsentInformation.d(activity)
        val currentStatus = synchronized(currentInformation) { currentInformation.h().b() }
        // NON_PERSONALIZED consent adds "npa"="1" extras for AdMobAdapter to ask for
        // non-personalized ads. Every other status gets a plain request.
        val adRequest = if (currentStatus == ConsentStatus.NON_PERSONALIZED) {
            val extras = Bundle()
            extras.putString("npa", "1")
            val builder = b.d.b.c.a.e_2.a()
            builder.a(AdMobAdapter::class.java, extras)
            b.d.b.c.a.e_2(builder)
        } else {
            b.d.b.c.a.e_2(b.d.b.c.a.e_2.a())
        }

        // request the ad; the result goes to loadCallback
        val adLoader: fi? = ad.a_4
        // When ad.a_4 is null, no request is sent and loadCallback is never called.
        if (adLoader != null) {
            val requestData: jl2 = adRequest.a
            try {
                adLoader.b_4.V2(ei2.a(adLoader.c, requestData), ii(loadCallback, adLoader))
            } catch (e1: RemoteException) {
                b.d.b.c.b.j.e_2.Q1("#007 Could not call remote method.", e1)
            }
        }
    }

}
