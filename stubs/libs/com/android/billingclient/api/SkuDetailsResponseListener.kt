// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener of Play Billing 1.x (not served by a registry).
package com.android.billingclient.api

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?)
}
