// Stand-in for the Play Billing client: talks to the device's store (PlayBillingStore) and answers
// every call on the main thread, as the real client does.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var connected = false

    /**
     * No call here checks this flag. Play Billing answers SERVICE_DISCONNECTED to calls made while
     * the client is not ready.
     */
    val isReady: Boolean
        get() = connected

    /**
     * Reports the store's connection answer to the listener; the client is ready after an OK.
     */
    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            val responseCode = PlayBillingStore.connect()
            connected = responseCode == BillingResponseCode.OK
            listener.onBillingSetupFinished(BillingResult(responseCode, debugMessageFor(responseCode)))
        }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        mainHandler.post {
            listener.onProductDetailsResponse(
                BillingResult(BillingResponseCode.OK),
                PlayBillingStore.productDetails(params.productList)
            )
        }
    }

    /**
     * Starts the purchase of the first product in params; its outcome reaches the
     * PurchasesUpdatedListener.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The activity is unused and no screen is shown. Play Billing shows its purchase UI over
        // that activity.
        val productDetails = params.productDetailsParamsList.first().productDetails
        mainHandler.post {
            val (responseCode, purchase) = PlayBillingStore.purchase(productDetails)
            purchasesUpdatedListener.onPurchasesUpdated(
                BillingResult(responseCode, debugMessageFor(responseCode)),
                purchase?.let { mutableListOf(it) }
            )
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        mainHandler.post {
            val result = when {
                PlayBillingStore.consume(params.purchaseToken) -> BillingResult(BillingResponseCode.OK)
                else -> BillingResult(
                    BillingResponseCode.ITEM_NOT_OWNED,
                    debugMessageFor(BillingResponseCode.ITEM_NOT_OWNED)
                )
            }
            listener.onConsumeResponse(result, params.purchaseToken)
        }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        mainHandler.post {
            listener.onQueryPurchasesResponse(
                BillingResult(BillingResponseCode.OK),
                PlayBillingStore.unconsumedPurchases(params.productType)
            )
        }
    }

    private fun debugMessageFor(responseCode: Int): String = when (responseCode) {
        BillingResponseCode.OK -> ""
        BillingResponseCode.USER_CANCELED -> "The user canceled the purchase."
        BillingResponseCode.ITEM_NOT_OWNED -> "Item is not owned by the user."
        BillingResponseCode.SERVICE_DISCONNECTED -> "The billing service is not connected."
        else -> "Billing response code $responseCode."
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        /**
         * The store never leaves a purchase pending, so this changes nothing.
         */
        fun enablePendingPurchases(): Builder = this

        /**
         * Needs no enablePendingPurchases call here, while Play Billing's build throws without
         * one.
         */
        fun build(): BillingClient =
            BillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    companion object {
        /**
         * The context is ignored here. Play Billing binds to the store service through it.
         */
        fun newBuilder(context: Context): Builder = Builder()
    }
}
