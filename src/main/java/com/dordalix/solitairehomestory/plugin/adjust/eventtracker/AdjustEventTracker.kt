/*
 * Implements EventTracker by turning each call into an Adjust SDK event and sending it through
 * Adjust.trackEvent.
 */
package com.dordalix.solitairehomestory.plugin.adjust.eventtracker

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.dordalix.solitairehomestory.plugin.adjust.eventtracker.helper.PurchaseEvent

internal class AdjustEventTracker : EventTracker {
    override fun trackPurchaseEvent(purchaseEvent: PurchaseEvent) {
        val event = AdjustEvent(purchaseEvent.eventToken).also { adjustEvent ->
            adjustEvent.setProductId(purchaseEvent.productId)
            // The purchase price and currency are set together as revenue, so the sent event
            // carries the purchase amount.
            adjustEvent.setRevenue(purchaseEvent.price, purchaseEvent.currency)
        }
        Adjust.trackEvent(event)
    }

    override fun trackFunnelEvent(eventToken: String) {
        // Funnel events carry only their token, with no product id or revenue.
        Adjust.trackEvent(AdjustEvent(eventToken))
    }
}
