// Stand-in for Play Billing Purchase: a purchase read from its JSON form (orderId, productId,
// purchaseToken, purchaseState), as the real one is.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val orderId: String? = json.optString("orderId").ifEmpty { null }
    val purchaseToken: String = json.getString("purchaseToken")
    /**
     * Only productId is read here, while Play Billing's getProducts also reads a productIds array
     * when the JSON has one.
     */
    val products: List<String> = listOf(json.getString("productId"))

    /**
     * PurchaseState.PURCHASED (1), or PENDING (2) when the JSON's purchaseState is 4, as the real
     * mapping does.
     */
    val purchaseState: Int = if (json.optInt("purchaseState") == 4) 2 else 1
}
