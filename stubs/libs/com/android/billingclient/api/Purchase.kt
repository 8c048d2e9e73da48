// Stand-in for com.android.billingclient.api.Purchase of Play Billing (not served by a registry):
// the fields are read from the purchase JSON, as the real class does.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * The signature is dropped, unlike Play Billing's getSignature.
 */
class Purchase(val originalJson: String, signature: String) {
    private val json = JSONObject(originalJson)

    val sku: String get() = json.optString("productId")

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}
