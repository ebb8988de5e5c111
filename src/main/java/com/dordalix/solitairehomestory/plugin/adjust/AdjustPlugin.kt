/*
 * Bridges Capacitor calls from the web layer to Adjust-related services injected through Koin.
 * Attribution is read from AdjustInstaller and returned as a JSObject. Purchase and funnel event
 * requests are checked for an event token and handed to EventTracker. Invalid requests are
 * rejected back to JavaScript and also recorded in Crashlytics. The host activity's resume and
 * pause are forwarded to AdjustInstaller only when the SDK-level check allows it.
 */
package com.dordalix.solitairehomestory.plugin.adjust

import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.dordalix.solitairehomestory.plugin.adjust.attribution.Attribution
import com.dordalix.solitairehomestory.plugin.adjust.eventtracker.EventTracker
import com.dordalix.solitairehomestory.plugin.adjust.eventtracker.helper.PurchaseEvent
import com.dordalix.solitairehomestory.service.startup.StartupCounter
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@CapacitorPlugin
class AdjustPlugin : Plugin(), KoinComponent {
    private val adjustAttribution: AdjustAttribution by inject()
    private val eventTracker: EventTracker by inject()
    private val startupCounter: StartupCounter by inject()
    private val adjustInstaller: AdjustInstaller by inject()

    @PluginMethod
    fun getAttribution(call: PluginCall) {
        // Resolves only once the future from AdjustInstaller completes, and then converts the
        // attribution with toJSObject.
        adjustInstaller.getAttributionChanged().thenAccept { attribution ->
            call.resolve(attribution.toJSObject())
        }
    }

    /**
     * Copies each attribution field under a key of the same name, so the JavaScript side reads
     * exactly these keys.
     */
    private fun Attribution.toJSObject(): JSObject = JSObject().apply {
        put("trackerToken", trackerToken)
        put("trackerName", trackerName)
        put("network", network)
        put("campaign", campaign)
        put("adgroup", adgroup)
        put("creative", creative)
        put("clickLabel", clickLabel)
        put("adid", adid)
        put("costType", costType)
        put("costAmount", costAmount)
        put("costCurrency", costCurrency)
        put("fbInstallReferrer", fbInstallReferrer)
    }

    @PluginMethod
    fun trackPurchaseEvent(call: PluginCall) {
        try {
            // The whole call payload is serialized again and parsed as a PurchaseEvent, so its
            // JSON keys must match PurchaseEvent's field names.
            val jsonData = call.data.toString()
            val purchaseEvent = parsePurchaseEvent(jsonData)

            // An empty token rejects the call and reports the error instead of tracking the event.
            if(purchaseEvent.eventToken.isNotEmpty()){
                eventTracker.trackPurchaseEvent(purchaseEvent)
                call.resolve()
            } else {
                val ex = AdjustEventTokenNotFound()
                call.reject(ex.toString())
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        } catch (ex: JsonSyntaxException) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            call.reject(ex.message)
        }
    }

    @PluginMethod
    fun trackFunnelEvent(call: PluginCall) {
        // getString yields null when the key is absent, and only that case is rejected; an empty
        // string is still tracked.
        val eventToken = call.data.getString(EVENT_TOKEN)
        if(eventToken != null){
            eventTracker.trackFunnelEvent(eventToken)
            call.resolve()
        } else {
            val ex = AdjustEventTokenNotFound()
            call.reject(ex.toString())
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    private fun parsePurchaseEvent(jsonData: String): PurchaseEvent {
        val gson = GsonBuilder().create()
        // Throws JsonSyntaxException on malformed input, which trackPurchaseEvent catches.
        return gson.fromJson(jsonData, PurchaseEvent::class.java)
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // super runs first, and the resumed activity is passed on only when the version check
        // passes.
        if (shouldHandleAdjustLifeCycleEvents()) {
            adjustInstaller.onActivityResumed(activity = bridge.activity)
        }
    }

    override fun handleOnPause() {
        super.handleOnPause()
        if (shouldHandleAdjustLifeCycleEvents()) {
            adjustInstaller.onActivityPaused(activity = bridge.activity)
        }
    }

    class NoAttributionData : Exception()
    /**
     * It has no message, so the rejection text is just its toString output.
     */
    private class AdjustEventTokenNotFound() : Error()

    // Lifecycle events are forwarded to Adjust only up to Android 13
    private fun shouldHandleAdjustLifeCycleEvents() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU

    companion object {
        const val EVENT_TOKEN = "eventToken"
    }
}
