// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of Play Billing 1.x (not served by a registry).
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}
