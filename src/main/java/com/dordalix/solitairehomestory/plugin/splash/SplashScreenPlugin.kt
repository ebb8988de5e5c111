/*
 * Lets the Capacitor web layer hide the Koin-injected splash screen.
 */
package com.dordalix.solitairehomestory.plugin.splash

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@CapacitorPlugin
class SplashScreenPlugin : Plugin(), KoinComponent {

    private val splashScreen : ImageSplashScreen by inject()

    @PluginMethod
    fun hide(call : PluginCall) {
        // Views must be touched on the UI thread; the call resolves once the fade starts, not when
        // it ends.
        activity.runOnUiThread {
            splashScreen.hide()
            call.resolve()
        }
    }
}
