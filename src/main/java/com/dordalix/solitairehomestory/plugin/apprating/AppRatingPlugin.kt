/*
 * Exposes app review requests to the Capacitor bridge. It hands the plugin's current activity to
 * an injected AppRating and resolves or rejects the call when the returned future settles.
 */
package com.dordalix.solitairehomestory.plugin.apprating

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@CapacitorPlugin
class AppRatingPlugin: Plugin(), KoinComponent {
    private val appRating: AppRating by inject()

    @PluginMethod
    fun requestAppReview(call: PluginCall) {
        appRating.requestReview(activity)
            .thenAccept { call.resolve() }
            .exceptionally { error: Throwable ->
                call.reject(error.toString())
                FirebaseCrashlytics.getInstance().recordException(error)
                // exceptionally must return a value of the future's type, and the result is
                // discarded.
                null
            }
    }
}
