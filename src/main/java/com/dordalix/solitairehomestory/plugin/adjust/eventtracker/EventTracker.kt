/*
 * Abstracts event reporting, so callers send funnel steps by token alone and purchases as
 * PurchaseEvent values.
 */
package com.dordalix.solitairehomestory.plugin.adjust.eventtracker

import com.dordalix.solitairehomestory.plugin.adjust.eventtracker.helper.PurchaseEvent

internal interface EventTracker {
    fun trackFunnelEvent(eventToken: String)
    fun trackPurchaseEvent(purchaseEvent: PurchaseEvent)
}
