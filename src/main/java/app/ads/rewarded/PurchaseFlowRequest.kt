/*
 * A Runnable handed to BillingManager.launchFlow, so it runs only after the billing client is
 * connected. It reads the manager's client and activity at run time.
 */
package app.ads.rewarded

import app.ads.BillingManager
import com.android.billingclient.api.BillingFlowParams

/**
 * Starts the store's purchase flow for sku, replacing oldSku when one is given.
 */
class PurchaseFlowRequest(
    private val manager: BillingManager,
    private val oldSku: String?,
    private val sku: String,
    private val skuType: String
) : Runnable {
    override fun run() {
        val params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).setOldSku(oldSku).build()
        manager.billingClient?.launchBillingFlow(manager.activity, params)
    }
}
