/*
 * Capacitor plugin method letting JavaScript switch the injected logger's debug mode on or off.
 */
package com.dordalix.solitairehomestory.plugin.logging

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@CapacitorPlugin
class NativeJSErrorLoggerPlugin : Plugin(), KoinComponent {
    private val nativeJSErrorLogger: NativeJSErrorLogger by inject()

    @PluginMethod
    fun setJSDebugModeEnabled(call: PluginCall) {
        // A missing 'enabled' value reads as false, which turns debug mode off; setting it to true
        // replays the cached errors.
        call.getBoolean("enabled", false)?.let {
            nativeJSErrorLogger.jsDebugModeEnabled = it
            call.resolve()
        } ?: call.reject("Invalid value for 'enabled' parameter")
    }
}
