// Stand-in for com.google.android.gms.ads.rewarded.RewardItem of play-services-ads (not served by a registry).
package com.google.android.gms.ads.rewarded

interface RewardItem {
    val type: String
    val amount: Int
}
