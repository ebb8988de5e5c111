/*
 * Exposes the consent flow to a Capacitor web layer as two plugin methods, each of which resolves
 * or rejects its call from a PrivacyConsent future. tryLoadConsentForm should run first, because
 * showing the form depends on the state that it loads.
 */
package com.dordalix.solitairehomestory.plugin.privacy

import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Plugin for handling privacy consent in the application.
 */
@CapacitorPlugin
class PrivacyConsentPlugin : Plugin(), KoinComponent {

    private val privacyConsent: PrivacyConsent by inject()

    /**
     * Tries to load the consent form for the user.
     */
    @PluginMethod
    fun tryLoadConsentForm(call: PluginCall) {
        val returnData = JSObject()
        // Resolves with data true, the only value the load future completes with; any failure
        // rejects the call with the error's message.
        val privacyConsentFuture = privacyConsent.tryLoadConsentInformation(bridge.activity)
        privacyConsentFuture
            .thenAccept {
                returnData.put("data", it!!)
                call.resolve(returnData)
            }.exceptionally {
                call.reject(it.message)
                null
            }
    }

    /**
     * Tries to show the consent form to the user and obtain their consent.
     */
    @PluginMethod
    fun tryGetPrivacyConsent(call: PluginCall) {

        // Posts to the main looper so the form is shown from the UI thread.
        Handler(Looper.getMainLooper()).post {
            val returnData = JSObject()
            val privacyConsentFuture = privacyConsent.showConsentForm(bridge.activity)
            privacyConsentFuture
                .thenAccept {
                    // accepted holds canRequestAds as read after the form closes, or true when
                    // consent was already settled.
                    returnData.put("accepted", it!!)
                    call.resolve(returnData)
                }.exceptionally {
                    call.reject(it.message)
                    null
                }
        }
    }
}
