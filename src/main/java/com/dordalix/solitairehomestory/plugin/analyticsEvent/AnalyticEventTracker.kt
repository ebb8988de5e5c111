/*
 * Contract for sending named analytics events, with or without a parameter Bundle.
 */
package com.dordalix.solitairehomestory.plugin.analyticsEvent

import android.os.Bundle

interface AnalyticEventTracker {
    fun logEvent(event: String, bundle: Bundle)
    fun logEvent(event: String)
}
