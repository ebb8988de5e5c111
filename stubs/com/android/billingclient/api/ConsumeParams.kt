// Stand-in for Play Billing ConsumeParams: the purchase token to consume.
package com.android.billingclient.api

class ConsumeParams private constructor(val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }

        fun build(): ConsumeParams =
            ConsumeParams(requireNotNull(purchaseToken) { "Purchase token must be set" })
    }

    companion object {
        /**
         * Without JvmStatic, Java callers must write ConsumeParams.Companion.newBuilder() in this
         * stub, unlike Play Billing, where newBuilder is a static method of ConsumeParams.
         */
        fun newBuilder(): Builder = Builder()
    }
}
