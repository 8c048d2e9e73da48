// Stand-in for com.google.android.gms.ads.rewarded.RewardedAdLoadCallback of play-services-ads (not served by a registry).
package com.google.android.gms.ads.rewarded

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}
