// Stand-in for com.android.billingclient.api.Purchase of Play Billing (not served by a registry):
// the fields are read from the purchase JSON, as the real class does.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")
    val orderId: String get() = json.optString("orderId")
    val purchaseToken: String get() = json.optString("token", json.optString("purchaseToken"))
    val purchaseTime: Long get() = json.optLong("purchaseTime")
    val isAutoRenewing: Boolean get() = json.optBoolean("autoRenewing")

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}
