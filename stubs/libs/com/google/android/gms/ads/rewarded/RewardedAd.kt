// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd of play-services-ads (not served by a registry).
// An ad always loads, unless a test set failNextLoad; shown, it opens, earns its reward and closes,
// as a fully watched ad does.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

class RewardedAd(context: Context, adUnitId: String) {
    var isLoaded = false
        private set

    fun loadAd(adRequest: AdRequest, callback: RewardedAdLoadCallback) {
        lastRequest = adRequest
        val error = failNextLoad
        failNextLoad = null
        Handler(Looper.getMainLooper()).post {
            if (error != null) {
                callback.onRewardedAdFailedToLoad(error)
            } else {
                isLoaded = true
                callback.onRewardedAdLoaded()
            }
        }
    }

    /**
     * Shows even with no loaded ad and never calls onRewardedAdFailedToShow, which the library can
     * call.
     */
    fun show(activity: Activity, callback: RewardedAdCallback) {
        isLoaded = false
        Handler(Looper.getMainLooper()).post {
            callback.onRewardedAdOpened()
            callback.onUserEarnedReward(object : RewardItem {
                override val type = "reward"
                override val amount = 1
            })
            callback.onRewardedAdClosed()
        }
    }

    companion object {
        /** Test hook: the error code (0..3) the next load fails with; null loads the ad. */
        @JvmField
        var failNextLoad: Int? = null

        /** Test hook: the request of the last load. */
        @JvmField
        var lastRequest: AdRequest? = null
    }
}
