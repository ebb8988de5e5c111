/*
 * Receives windowed retention events and unique-return events for reporting.
 */
package com.dordalix.solitairehomestory.plugin.retention

interface RetentionEventTracker {

    fun trackEvent(event: RetentionEvent)

    fun trackEvent(event: UniqueReturnEvent)

}
