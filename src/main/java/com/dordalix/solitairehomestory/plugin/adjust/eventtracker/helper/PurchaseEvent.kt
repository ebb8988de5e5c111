/*
 * Bundles the token, product id, price and currency that AdjustEventTracker copies onto one Adjust
 * purchase event.
 */
package com.dordalix.solitairehomestory.plugin.adjust.eventtracker.helper

internal data class PurchaseEvent(
    val eventToken: String,
    val productId: String,
    val price: Double,
    val currency: String
)
