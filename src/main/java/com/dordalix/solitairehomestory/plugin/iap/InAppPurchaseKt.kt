@file:JvmName("InAppPurchaseKt")

package com.dordalix.solitairehomestory.plugin.iap

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

fun List<ProductDetails>.toJSArray(): JSArray {
    val productDetails = JSArray()
    for (product in this) {
        val productDetail = JSObject()
        val priceAmount =
            product.oneTimePurchaseOfferDetails?.priceAmountMicros
        // Convert micros to a more readable price format
        val readablePrice: Long = priceAmount?.let { it / 1_000_000 } ?: 0
        productDetail.put("productId", product.productId)
        // The formatted price string keeps the fractional part that priceAmount drops, and it can
        // be null when there is no one-time offer.
        productDetail.put("price", product.oneTimePurchaseOfferDetails?.formattedPrice)
        productDetail.put("priceAmount", readablePrice)
        productDetail.put("priceCurrencyCode", product.oneTimePurchaseOfferDetails?.priceCurrencyCode)
        productDetails.put(productDetail)
    }
    return productDetails
}

fun Purchase.toJSObject(): JSObject {
    val purchase = JSObject()
    purchase.put("purchaseToken", this.purchaseToken)
    purchase.put("purchaseState", this.purchaseState)
    purchase.put("signature", this.signature)
    purchase.put("orderId", this.orderId)
    purchase.put("products", this.products)
    return purchase
}
