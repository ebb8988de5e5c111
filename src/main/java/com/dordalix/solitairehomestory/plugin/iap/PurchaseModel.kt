/*
 * Holds the three purchase JSON fields returned to JavaScript.
 */
package com.dordalix.solitairehomestory.plugin.iap

data class PurchaseModel(
    val orderId: String,
    val productId: String,
    val purchaseToken: String
)
