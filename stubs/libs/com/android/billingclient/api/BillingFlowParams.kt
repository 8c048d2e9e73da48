// Stand-in for com.android.billingclient.api.BillingFlowParams of Play Billing 1.x (not served by a registry).
package com.android.billingclient.api

class BillingFlowParams private constructor(val sku: String?, val skuType: String?, val oldSku: String?) {

    class Builder internal constructor() {
        private var sku: String? = null
        private var type: String? = null
        private var oldSku: String? = null

        fun setSku(sku: String?) = apply { this.sku = sku }
        fun setType(type: String?) = apply { this.type = type }
        fun setOldSku(oldSku: String?) = apply { this.oldSku = oldSku }
        fun build() = BillingFlowParams(sku, type, oldSku)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
