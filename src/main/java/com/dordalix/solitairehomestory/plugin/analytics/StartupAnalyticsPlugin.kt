/*
 * Exposes StartupAnalytics to the web layer as a Capacitor plugin and takes the shared instance
 * from Koin. Three methods each stop one web-side trace, and the other trace types are stopped
 * natively. Every method resolves on success and rejects with the exception's message otherwise,
 * so stopping a trace before startAllTraces ran reaches JavaScript as a rejected promise.
 */
package com.dordalix.solitairehomestory.plugin.analytics

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

// Lets the web app stop its startup traces and read memory information
@CapacitorPlugin
class StartupAnalyticsPlugin : Plugin(), KoinComponent {
    /**
     * Resolved lazily on first use, so Koin must have a StartupAnalytics definition before any
     * plugin method runs.
     */
    private val startupAnalytics: StartupAnalytics by inject()

    @PluginMethod
    fun traceWebViewStarted(call: PluginCall) {
        try {
            startupAnalytics.stopTrace(StartupAnalytics.TraceType.WebViewStarted)

            call.resolve()
        } catch (exception: Exception) {
            // A TraceUninitializedException from stopTrace ends up here, and its message names the
            // trace.
            call.reject(exception.message, exception)
        }
    }

    @PluginMethod
    fun traceLoadingScreenVisible(call: PluginCall) {
        try {
            startupAnalytics.stopTrace(StartupAnalytics.TraceType.LoadingScreenVisible)

            call.resolve()
        } catch (exception: Exception) {
            call.reject(exception.message, exception)
        }
    }

    @PluginMethod
    fun traceLoadingFinished(call: PluginCall) {
        try {
            startupAnalytics.stopTrace(StartupAnalytics.TraceType.LoadingFinished)

            call.resolve()
        } catch (exception: Exception) {
            call.reject(exception.message, exception)
        }
    }

    @PluginMethod
    fun getMemoryInfo(call: PluginCall) {
        try {
            // The plugin's activity serves as the Context for the ActivityManager lookup.
            val info = startupAnalytics.getMemoryInfo(activity)
            val result = JSObject().apply {
                // The keys say MB because StartupAnalytics has already converted bytes to whole
                // megabytes.
                put("totalMB", info.total)
                put("availableMB", info.available)
            }

            call.resolve(result)
        } catch (exception: Exception) {
            call.reject(exception.message, exception)
        }
    }
}
