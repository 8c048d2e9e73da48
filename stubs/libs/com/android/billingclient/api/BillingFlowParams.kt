// Stand-in for com.android.billingclient.api.BillingFlowParams of Play Billing 1.x (not served by a registry).
package com.android.billingclient.api

class BillingFlowParams private constructor(val sku: String?) {

    class Builder internal constructor() {
        private var sku: String? = null

        fun setSku(sku: String?) = apply { this.sku = sku }
        /**
         * Ignored here; Play Billing keeps the type and old SKU.
         */
        fun setType(type: String?) = this
        fun setOldSku(oldSku: String?) = this
        fun build() = BillingFlowParams(sku)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
