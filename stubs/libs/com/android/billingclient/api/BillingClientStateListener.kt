// Stand-in for com.android.billingclient.api.BillingClientStateListener of Play Billing 1.x (not served by a registry).
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}
