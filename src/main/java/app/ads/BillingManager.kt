/*
 * Wraps one BillingClient for the activity. queryProducts, launchFlow and c each pass a Runnable
 * to execute, which builds the client on first use, connects it when needed and runs the request
 * once it is ready. The Runnables read billingClient back from the manager, so they depend on
 * execute having set it. Purchases from the store and from c both reach the same
 * PurchasesListener, and reset makes the next request build a new client.
 */
package app.ads

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Talks to the app store: runs each request once the billing client is connected and hands every
 * purchase update to the listener.
 */
class BillingManager(val activity: Activity, private val listener: PurchasesListener) : PurchasesUpdatedListener {

    /**
     * Null until the first execute and again after reset. ProductQuery and PurchaseFlowRequest
     * read it directly when they run.
     */
    var billingClient: BillingClient? = null

    fun interface PurchasesListener {
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    /** Drops the connection, so the next request connects afresh. */
    fun reset() {
        billingClient?.endConnection()
        billingClient = null
    }

    /** Queries the subscriptions the user holds and reports them to the listener. */
    fun c() {
        execute(Runnable {
            // A null client ends the request without reporting anything, and so does a response
            // other than OK.
            val result = billingClient?.queryPurchases(BillingClient.SkuType.SUBS) ?: return@Runnable
            if (result.responseCode == BillingClient.BillingResponse.OK) {
                listener.onPurchasesUpdated(result.purchasesList ?: emptyList())
            }
        })
    }

    fun queryProducts(request: ProductQuery) = execute(request)

    fun launchFlow(request: app.ads.rewarded.PurchaseFlowRequest) = execute(request)

    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        Log.d("BillingManager", "purchases updated: $responseCode")
        if (responseCode == BillingClient.BillingResponse.OK) {
            // A null list is passed on as empty, so the listener always gets a list.
            listener.onPurchasesUpdated(purchases ?: emptyList())
        }
    }

    private fun execute(request: Runnable) {
        // Reuses the kept client. Otherwise it builds one with this manager as the purchases
        // listener and stores it for later calls.
        val client = billingClient ?: BillingClient.newBuilder(activity).setListener(this).build().also { billingClient = it }
        if (client.isReady) {
            request.run()
        } else {
            // When the client is not ready, the request runs only if setup finishes with OK. On
            // any other response, or on a disconnect, it is dropped and nothing here retries it.
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(responseCode: Int) {
                    if (responseCode == BillingClient.BillingResponse.OK) request.run()
                }

                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    class ProductQuery(
        private val manager: BillingManager,
        private val skus: List<String>,
        private val skuType: String,
        private val listener: SkuDetailsResponseListener
    ) : Runnable {
        /**
         * Meant to run through queryProducts. Called directly before any connection, the null
         * client makes it do nothing.
         */
        override fun run() {
            val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build()
            manager.billingClient?.querySkuDetailsAsync(params, listener)
        }
    }
}
