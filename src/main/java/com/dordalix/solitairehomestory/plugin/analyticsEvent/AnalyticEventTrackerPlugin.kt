package com.dordalix.solitairehomestory.plugin.analyticsEvent

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@CapacitorPlugin
class AnalyticEventTrackerPlugin: Plugin(), KoinComponent {
    /**
     * Gives Crashlytics a distinct type when eventName is absent.
     */
    private class AnalyticEventTrackerMissingEventName : Exception()

    private companion object {
        const val EVENT_NAME: String = "eventName"
        const val PARAMS: String = "params"
    }

    private val analyticsEventTracker: AnalyticEventTracker by inject()

    @PluginMethod
    fun logEvent(call: PluginCall) {
        // Without eventName no event is logged. The failure is recorded and the call rejected.
        call.getString(EVENT_NAME)?.let { eventName ->
            try {
                // Any conversion or logging failure is recorded and rejects the call with its
                // message, so the call always settles.
                // The params object is optional: without it the event is logged by name alone.
                call.getObject(PARAMS)?.let { analyticsEventTracker.logEvent(eventName, it.toBundle()) }
                    ?: analyticsEventTracker.logEvent(eventName)
                call.resolve()
            } catch (error: Exception) {
                FirebaseCrashlytics.getInstance().recordException(error)
                call.reject(error.message)
            }
        } ?: AnalyticEventTrackerMissingEventName().also {
            FirebaseCrashlytics.getInstance().recordException(it)
            call.reject(it.toString())
        }
    }
}
