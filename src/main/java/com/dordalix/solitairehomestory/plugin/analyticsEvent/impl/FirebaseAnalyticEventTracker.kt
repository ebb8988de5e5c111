/*
 * Sends tracker events to Firebase Analytics, getting the instance from the stored context on each
 * call. The name-only overload passes a null parameter Bundle.
 */
package com.dordalix.solitairehomestory.plugin.analyticsEvent.impl

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.dordalix.solitairehomestory.plugin.analyticsEvent.AnalyticEventTracker

class FirebaseAnalyticEventTracker(private val context: Context) : AnalyticEventTracker {
    override fun logEvent(event: String, bundle: Bundle) =
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle)

    override fun logEvent(event: String) =
        FirebaseAnalytics.getInstance(context).logEvent(event, null)
}
