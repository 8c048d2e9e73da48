// Stand-in for com.android.billingclient.api.SkuDetailsParams of Play Billing (not served by a registry).
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {

    class Builder internal constructor() {
        private var skus = listOf<String>()
        /**
         * A type that is never set stays SUBS in this stub, whereas the library has no default
         * type and leaves it unset.
         */
        private var type = BillingClient.SkuType.SUBS

        fun setSkusList(skusList: List<String>) = apply { skus = skusList }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
