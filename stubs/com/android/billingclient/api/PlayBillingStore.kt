// Stand-in for the device's Play Store as Play Billing sees it: the products it lists, the
// purchases the user owns and has not consumed, and how it answers. It lives for the process.
// The products come from the JSON file named by the system property playbilling.productsFile (an
// array of ProductDetails JSON objects; none: it lists none) or from a test's listProducts call.
// Nobody pays: a purchase ends USER_CANCELED unless a test's payNextPurchase call says otherwise.
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

object PlayBillingStore {
    const val PRODUCTS_FILE_PROPERTY = "playbilling.productsFile"

    private var products: List<ProductDetails> = productsFromSetting()

    /** Unconsumed purchases, each with the type of its product. */
    private val owned = mutableListOf<Pair<String, Purchase>>()
    private var payNext = false
    private val connectionResponses = ArrayDeque<Int>()
    private var orderCount = 0

    /**
     * The purchases the user owns and has not consumed yet.
     */
    val unconsumedPurchases: List<Purchase>
        @Synchronized get() = owned.map { it.second }

    /**
     * Lists these products instead of the current ones: a JSON array as in the products file.
     */
    @Synchronized
    fun listProducts(json: String) {
        products = parseProducts(json)
    }

    /**
     * Makes the next purchase succeed, as if the user paid.
     */
    @Synchronized
    fun payNextPurchase() {
        payNext = true
    }

    /**
     * The next connections report these response codes, one each, in order; later ones report OK.
     */
    @Synchronized
    fun answerNextConnections(vararg responseCodes: Int) {
        connectionResponses.addAll(responseCodes.toList())
    }

    /**
     * Back to the state of a fresh start: the products of the setting, no purchases, nobody pays.
     */
    @Synchronized
    fun reset() {
        products = productsFromSetting()
        owned.clear()
        payNext = false
        connectionResponses.clear()
        orderCount = 0
    }

    @Synchronized
    internal fun connect(): Int = connectionResponses.removeFirstOrNull() ?: BillingClient.BillingResponseCode.OK

    @Synchronized
    internal fun productDetails(requested: List<QueryProductDetailsParams.Product>): List<ProductDetails> =
        products.filter { listed ->
            requested.any { it.productId == listed.productId && it.productType == listed.productType }
        }

    /**
     * The answer to a purchase flow: its response code and, when the user paid, the purchase, kept
     * as owned until it is consumed.
     */
    @Synchronized
    internal fun purchase(productDetails: ProductDetails): Pair<Int, Purchase?> {
        if (!payNext) return BillingClient.BillingResponseCode.USER_CANCELED to null
        payNext = false
        orderCount++
        val json = JSONObject()
            .put("orderId", "GPA.0000-0000-0000-%05d".format(orderCount))
            .put("productId", productDetails.productId)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("purchaseToken", UUID.randomUUID().toString())
            .put("quantity", 1)
            .put("acknowledged", false)
            .toString()
        val purchase = Purchase(json, sign(json))
        owned.add(productDetails.productType to purchase)
        return BillingClient.BillingResponseCode.OK to purchase
    }

    /**
     * Removes the owned purchase with this token; false when the user owns none.
     */
    @Synchronized
    internal fun consume(purchaseToken: String): Boolean =
        owned.removeAll { it.second.purchaseToken == purchaseToken }

    @Synchronized
    internal fun unconsumedPurchases(productType: String): List<Purchase> =
        owned.filter { it.first == productType }.map { it.second }

    /**
     * There is no Play signing key here, so the signature is the base64 SHA-256 digest of the JSON.
     */
    private fun sign(json: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.toByteArray()))

    private fun productsFromSetting(): List<ProductDetails> {
        val path = System.getProperty(PRODUCTS_FILE_PROPERTY) ?: return emptyList()
        return parseProducts(File(path).readText())
    }

    private fun parseProducts(json: String): List<ProductDetails> {
        val array = JSONArray(json)
        return (0 until array.length()).map { ProductDetails(array.getJSONObject(it)) }
    }
}
