/*
 * Wraps Google Play Billing for one-time in-app products and returns each step as a
 * CompletableFuture, with extension helpers that turn results into Capacitor JSON objects.
 * setupConnection must run first, because it builds the lateinit billingClient that every other
 * method uses; calling anything earlier throws. loadProductDetails caches the returned details in
 * productsDetail, which purchaseProduct and getProductPrice search by product id, so products must
 * be loaded before they can be bought or priced. A purchase spans two methods: purchaseProduct
 * creates the iapTransaction future and launches the flow, and onPurchasesUpdated later completes
 * whichever future is current.
 */
package com.dordalix.solitairehomestory.plugin.iap

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.util.concurrent.CompletableFuture

/**
 * The billing client is built with this object as its listener, so purchase results come back to
 * onPurchasesUpdated on this instance.
 */
class InAppPurchase : PurchasesUpdatedListener {

    private lateinit var billingClient: BillingClient
    // Retry handler for billing connection
    private var billingConnectionWithRetry: BillingConnectionWithRetry? = null
    /**
     * Holds the most recent successful product query. It starts empty, so lookups find nothing
     * until loadProductDetails succeeds, and a later query replaces the whole list instead of
     * merging into it.
     */
    private var productsDetail: List<ProductDetails> = mutableListOf()
    /**
     * Only one purchase is tracked at a time: each purchaseProduct call replaces this future, and
     * from then on results complete only the new one.
     */
    private var iapTransaction: CompletableFuture<Purchase> = CompletableFuture()

    internal class BillingServiceDidNotReceivedProducts : Exception()
    internal class BillingServicePurchaseError(message: String) : Exception(message)
    internal class BillingServiceClientNotReadyPurchaseError : Exception()
    internal class BillingServiceProductNotAvailable(message: String) : Exception(message)
    internal class BillingServiceConsumeProductError(override val message: String, val code: String) :
        Throwable(message)

    internal class BillingServiceUnconsumedPurchasedFailed(message: String) : Exception(message)


    /**
     * Set up the connection with Google Play Billing.
     */
    fun setupConnection(activity: Activity): CompletableFuture<Unit> {
        // Each call builds a fresh client and a fresh retry helper, replacing the previous ones.
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingConnectionWithRetry = BillingConnectionWithRetry(billingClient)
        // The returned future completes on an OK setup response. It fails on a disconnect or a
        // non-retryable code, or once three delayed retries for ERROR, SERVICE_DISCONNECTED or
        // NETWORK_ERROR are used up, with waits of 1, 2 and 4 seconds.
        return billingConnectionWithRetry!!.setupConnection()
    }

    /**
     * Fetches product details from Google Play.
     */
    fun loadProductDetails(requestedProducts: List<RequestedItem>): CompletableFuture<List<ProductDetails>> {
        val future = CompletableFuture<List<ProductDetails>>()
        // Create a list of QueryProductDetailsParams.Product objects
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        // Every requested id is queried as an INAPP one-time product, and only productId is read
        // from each RequestedItem.
        for (requestedProduct in requestedProducts) {
            val productKey = requestedProduct.productId
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productKey)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

            productList.add(product)
        }
        // Create the query params using the list
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        billingClient.queryProductDetailsAsync(queryProductDetailsParams)
        { billingResult, productDetailList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The cache is updated only on OK, so a failed query leaves the previous list in
                // place.
                productsDetail = productDetailList
                future.complete(productDetailList)
            } else {
                future.completeExceptionally(BillingServiceDidNotReceivedProducts())
            }
        }
        return future
    }

    /**
     * Initiates the purchase of a product.
     */
    fun purchaseProduct(activity: Activity, productId: String): CompletableFuture<Purchase> {
        iapTransaction = CompletableFuture()
        // Both failure branches complete the new future at once, so callers get a failed future
        // rather than a thrown exception.
        if (billingClient.isReady) {
            // The flow parameters need a full ProductDetails object, not just an id, so the
            // product must be in the cached list.
            val productDetails = productsDetail.find { it.productId == productId }
            if (productDetails != null) {
                val productDetailsParamsList =
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    )
                val billingFlowParams =
                    BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()
                // Nothing completes iapTransaction here; the result arrives later through
                // onPurchasesUpdated.
                billingClient.launchBillingFlow(activity, billingFlowParams)
            } else {
                iapTransaction.completeExceptionally(BillingServiceProductNotAvailable(productId))
            }
        } else {
            iapTransaction.completeExceptionally(BillingServiceClientNotReadyPurchaseError())
        }
        return iapTransaction
    }

    /**
     * Callback for handling the result of a purchase.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // Success needs both an OK code and a non-null list, and only the first purchase in the
        // list is delivered. Any other code, user cancellation included, fails the future with the
        // response code as its message.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.addAll(purchases)
            iapTransaction.complete(purchases[0])
        } else {
            iapTransaction.completeExceptionally(
                BillingServicePurchaseError(billingResult.responseCode.toString()))
        }
    }

    /**
     * Consume the previously bought item.
     * @param token - Purchase Token to be used to consume the product.
     */
    fun consumePurchase(token: String): CompletableFuture<Unit> {
        val future = CompletableFuture<Unit>()
        // The token comes from a Purchase, for example one returned by purchaseProduct or
        // fetchUnconsumedPurchases.
        val consumeParams: ConsumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build()
        // Initiate consumption of the product
        billingClient.consumeAsync(consumeParams) { billingResult: BillingResult, _: String ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                future.complete(Unit)  // Complete the future successfully
            } else {
                // Unlike the other failures, this error carries the debug message and the response
                // code as separate fields.
                future.completeExceptionally(
                    BillingServiceConsumeProductError(
                        billingResult.debugMessage, billingResult.responseCode.toString()
                    )
                )
            }
        }
        return future
    }

    /**
     * Fetch all the unconsumed purchases of the user.
     */

    fun fetchUnconsumedPurchases(): CompletableFuture<List<Purchase>> {
        val future = CompletableFuture<List<Purchase>>()
        // Only INAPP purchases are queried, and the returned records are passed through without
        // filtering.
        val queryParamsBuilder = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)

        // Perform the async query
        billingClient.queryPurchasesAsync(
            queryParamsBuilder.build(),
        ) { billingResult, purchaseRecords ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                future.complete(purchaseRecords)
            } else {
                future.completeExceptionally(
                    BillingServiceUnconsumedPurchasedFailed(
                        "BillingServiceError: ${billingResult.responseCode}"
                    )
                )
            }
        }

        return future
    }

    /**
     * Get the Product Price of Available Product
     * @param productId - Product Id for which the price is needed
     */
    fun getProductPrice(productId: String): Double {
        // Reads only the cached details; an unknown id or a product with no one-time offer yields
        // 0.0. Micros are divided by one million, so 1_990_000 becomes 1.99.
        val productDetails = productsDetail.find { it.productId == productId }
        val priceAmount =
            productDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros
        return if (priceAmount != null) priceAmount.toDouble() / 1_000_000 else 0.0
    }
}

/**
 * Builds one JSON object per product. Price text and currency come from the one-time offer and are
 * null when there is none, while priceAmount falls back to 0.
 */
fun List<ProductDetails>.toJSArray(): JSArray {
    val productDetails = JSArray()
    for (product in this) {
        val productDetail = JSObject()
        val priceAmount =
            product.oneTimePurchaseOfferDetails?.priceAmountMicros
        // Convert micros to a more readable price format
        val readablePrice: Long = priceAmount?.let { it / 1_000_000 } ?: 0
        productDetail.put("productId", product.productId)
        productDetail.put("price", product.oneTimePurchaseOfferDetails?.formattedPrice)
        productDetail.put("priceAmount", readablePrice)
        productDetail.put("priceCurrencyCode", product.oneTimePurchaseOfferDetails?.priceCurrencyCode)
        productDetails.put(productDetail)
    }
    return productDetails
}

/**
 * Copies the purchase fields into a JSObject; purchaseToken is the value that consumePurchase
 * expects.
 */
fun Purchase.toJSObject(): JSObject {
    val purchase = JSObject()
    purchase.put("purchaseToken", this.purchaseToken)
    purchase.put("purchaseState", this.purchaseState)
    purchase.put("signature", this.signature)
    purchase.put("orderId", this.orderId)
    purchase.put("products", this.products)
    return purchase
}
