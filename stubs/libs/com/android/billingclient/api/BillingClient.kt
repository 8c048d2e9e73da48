// Stand-in for com.android.billingclient.api.BillingClient of Play Billing 1.x (not served by a registry).
// An app store that holds no purchase: queries answer none and a purchase flow ends as USER_CANCELED,
// unless a test's own call put a purchase in heldPurchases. SKU details come from the plans it holds.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    /**
     * Reports ready at once and never calls onBillingServiceDisconnected, unlike Play Billing,
     * which binds to the Play Store service.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        post { listener.onBillingSetupFinished(BillingResponse.OK) }
    }

    fun endConnection() {
        isReady = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = plans.map { SkuDetails(it) }.filter { it.sku in params.skusList && it.type == params.skuType }
        post { listener.onSkuDetailsResponse(BillingResponse.OK, details) }
    }

    /**
     * skuType is ignored and every held purchase comes back, where Play Billing returns only
     * purchases of that type.
     */
    fun queryPurchases(skuType: String): Purchase.PurchasesResult =
        Purchase.PurchasesResult(BillingResponse.OK, heldPurchases.toList())

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        val bought = heldPurchases.filter { it.sku == params.sku }
        post {
            if (bought.isEmpty()) listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
            else listener.onPurchasesUpdated(BillingResponse.OK, bought)
        }
        return BillingResponse.OK
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    object SkuType {
        const val SUBS = "subs"
    }

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener ?: throw IllegalArgumentException("Please provide a valid listener for purchases updates."))
    }

    companion object {
        /** Test hook: the purchases the store reports. Empty: the user has paid for nothing. */
        @JvmField
        val heldPurchases = mutableListOf<Purchase>()

        /** The plans the store sells. */
        private val plans = listOf(
            """{"productId":"subs_optimum_yearly","type":"subs","price":"£29.99","title":"Optimum (Goalkeeper Coach)","description":"Every drill, report type and resource","subscriptionPeriod":"P1Y"}""",
            """{"productId":"subs_comprehensive_yearly","type":"subs","price":"£9.99","title":"Comprehensive (Goalkeeper Coach)","description":"The community level drills and resources","subscriptionPeriod":"P1Y"}"""
        )

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
