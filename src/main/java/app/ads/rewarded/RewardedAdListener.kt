package app.ads.rewarded

import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback

class RewardedAdListener(
    private val dialog: AlertDialog,
    private val callback: ((Boolean, String, RewardedAd?) -> Unit)?, private val ad: RewardedAd
) : RewardedAdCallback() {
    /**
     * Set only by onUserEarnedReward(). onRewardedAdClosed() and onRewardedAdFailedToShow() pass
     * this flag on, so callback's first argument means the reward was earned, not that the ad was
     * shown.
     */
    private var rewarded = false

    // the ad was closed
    override fun onRewardedAdClosed() {
        Log.d("AdManager", "AdClose")
        // An empty message makes the caller show no toast for a normal close.
        callback?.invoke(rewarded, "", ad)
    }

    // the ad failed to show
    override fun onRewardedAdFailedToShow(errorCode: Int) {
        Log.d("AdManager", "Failed: $errorCode")
        callback?.invoke(rewarded, "Please ensure your are online before proceed.", ad)
        dialog.dismiss()

    }

    // the ad was opened
    override fun onRewardedAdOpened() {
        Log.d("AdManager", "AdOpened")
        // The progress dialog closes once the ad is on screen.
        dialog.dismiss()
    }

    // the user earned the reward
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        Log.d("AdManager", "EarnedReward: ${rewardItem.type}")
        Log.d("AdManager", "EarnedReward: ${rewardItem.amount}")
        rewarded = true
    }
}
