// Stand-in for Play Billing BillingFlowParams: the products a purchase flow is for.
package com.android.billingclient.api

class BillingFlowParams private constructor(
    internal val productDetailsParamsList: List<ProductDetailsParams>
) {

    class ProductDetailsParams private constructor(internal val productDetails: ProductDetails) {

        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails): Builder =
                apply { this.productDetails = productDetails }

            fun build(): ProductDetailsParams =
                ProductDetailsParams(requireNotNull(productDetails) { "ProductDetails is required." })
        }

        companion object {
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()

        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>): Builder =
            apply { this.productDetailsParamsList = productDetailsParamsList.toList() }

        /**
         * An empty product list builds here, while Play Billing's BillingFlowParams.Builder.build
         * throws IllegalArgumentException for it.
         */
        fun build(): BillingFlowParams = BillingFlowParams(productDetailsParamsList)
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}
