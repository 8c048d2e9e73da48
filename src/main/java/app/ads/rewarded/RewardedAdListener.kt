package app.ads.rewarded

import android.util.Log
import b.d.b.c.e.a.ei
import g.b.c.f_2

class RewardedAdListener(
    private val dialog: f_2,
    private val callback: ((Boolean, String, b.d.b.c.a.c0.b_2?) -> Unit)?, private val ad: b.d.b.c.a.c0.b_2
) : b.d.b.c.a.c0.c() {
    /**
     * Set only by d(). a() and b() pass this flag on, so callback's first argument means the
     * reward was earned, not that the ad was shown.
     */
    private var rewarded = false

    // the ad was closed
    override fun a() {
        Log.d("AdManager", "AdClose")
        // An empty message makes the caller show no toast for a normal close.
        callback?.invoke(rewarded, "", ad)
    }

    // the ad failed to show
    override fun b(errorCode: Int) {
        Log.d("AdManager", "Failed: $errorCode")
        callback?.invoke(rewarded, "Please ensure your are online before proceed.", ad)
        dialog.dismiss()

    }

    // the ad was opened
    override fun c() {
        Log.d("AdManager", "AdOpened")
        // The progress dialog closes once the ad is on screen.
        dialog.dismiss()
    }

    // the user earned the reward
    override fun d(rewardItem: b.d.b.c.a.c0.a) {
        Log.d("AdManager", "EarnedReward: ${(rewardItem as ei).b()}")
        Log.d("AdManager", "EarnedReward: ${rewardItem.a()}")
        rewarded = true
    }
}
