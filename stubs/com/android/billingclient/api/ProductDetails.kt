// Stand-in for Play Billing ProductDetails: a product the store lists, read from its JSON form
// {"productId", "type", "oneTimePurchaseOfferDetails": {"priceAmountMicros", "formattedPrice",
// "priceCurrencyCode"}}.
package com.android.billingclient.api

import org.json.JSONObject

class ProductDetails internal constructor(json: JSONObject) {
    val productId: String = json.getString("productId")
    val productType: String = json.optString("type", BillingClient.ProductType.INAPP)
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        json.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it) }

    class OneTimePurchaseOfferDetails internal constructor(json: JSONObject) {
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val formattedPrice: String = json.getString("formattedPrice")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
    }
}
