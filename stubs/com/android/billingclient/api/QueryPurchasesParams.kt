// Stand-in for Play Billing QueryPurchasesParams: the product type whose purchases are queried.
package com.android.billingclient.api

class QueryPurchasesParams private constructor(internal val productType: String) {

    class Builder internal constructor() {
        private var productType: String? = null

        fun setProductType(productType: String): Builder = apply { this.productType = productType }

        fun build(): QueryPurchasesParams =
            QueryPurchasesParams(requireNotNull(productType) { "Product type must be set" })
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
