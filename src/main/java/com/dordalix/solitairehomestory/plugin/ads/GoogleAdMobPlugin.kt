/*
 * Bridges Capacitor plugin calls from the web layer to an injected GoogleAdMob service. Each
 * method reads its arguments from the PluginCall and delegates to a future-returning service
 * method. It then resolves the call on success, or records the error in Crashlytics and rejects
 * the call. Interstitial and rewarded ads each use a prepare-then-show pair, with the ad unit id
 * read from the "adId" key. showRewardVideoAd also forwards reward and dismissal events to
 * JavaScript listeners.
 */
package com.dordalix.solitairehomestory.plugin.ads

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.dordalix.solitairehomestory.plugin.ads.helper.AdConfiguration
import com.dordalix.solitairehomestory.plugin.ads.providers.RewardedAdProvider.RewardAdPluginEvents
import com.dordalix.solitairehomestory.plugin.privacy.PrivacyConsent
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@CapacitorPlugin
class GoogleAdMobPlugin : Plugin(), KoinComponent {
    /**
     * Koin resolves this lazily on first access, so Koin must already be started before any plugin
     * method runs.
     */
    private val googleAdMob by inject<GoogleAdMob>()
    private val privacyConsent by inject<PrivacyConsent>()

    companion object {
        const val AD_ID = "adId"
    }

    @PluginMethod
    fun initialize(call: PluginCall) {
        try {
            // The call data is serialized back to JSON text so that Gson can map its keys onto
            // AdConfiguration fields.
            val jsonData = call.data.toString()
            val configurationData = parseConfigurationData(jsonData)
            // Parsing happens before this call, so malformed JSON rejects the call without
            // touching the ad SDK.
            googleAdMob.initialise(context, configurationData).thenAccept {
                call.resolve()
            }.exceptionally { error ->
                FirebaseCrashlytics.getInstance().recordException(error)
                call.reject(error.message)
                // The exceptionally handler must return a value, and null becomes the result of
                // the recovered stage.
                null
            }
        } catch (exception: JsonSyntaxException) {
            FirebaseCrashlytics.getInstance().recordException(exception)
            call.reject(exception.message)
        }
    }

    @Throws(JsonSyntaxException::class)
    private fun parseConfigurationData(jsonData: String): AdConfiguration {
        val gson = GsonBuilder().create()
        return gson.fromJson(jsonData, AdConfiguration::class.java)
    }

    @PluginMethod
    @Throws(InterruptedException::class)
    fun prepareInterstitial(call: PluginCall) {
        // A missing "adId" logs the exception and rejects with its toString text. Because reject
        // returns Unit, the early return also exits the method before any ad load starts.
        val adId = call.getString(AD_ID) ?: return call.reject(
            InterstitialAdIdNotFound().also {
                FirebaseCrashlytics.getInstance().recordException(it)
            }.toString()
        )
        googleAdMob.prepareInterstitial(context, adId).thenAccept {
            call.resolve()
        }.exceptionally { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            call.reject(error.toString())
            null
        }
    }

    private class InterstitialAdIdNotFound : Exception()

    @PluginMethod
    @Throws(InterruptedException::class)
    fun showInterstitial(call: PluginCall) {
        /**
         * Showing a full-screen ad uses the activity rather than the application context.
         */
        googleAdMob.showNativeInterstitialAd(activity).thenAccept {
            call.resolve()
        }.exceptionally { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            call.reject(error.toString())
            null
        }
    }

    private class RewardVideoAdIdNotFound : Exception()

    @PluginMethod
    @Throws(InterruptedException::class)
    fun prepareRewardVideoAd(call: PluginCall) {
        val adId = call.getString(AD_ID) ?: return call.reject(
            RewardVideoAdIdNotFound().also {
                FirebaseCrashlytics.getInstance().recordException(it)
            }.toString()
        )
        googleAdMob.prepareRewardVideoAd(context, adId).thenAccept {
            call.resolve()
        }.exceptionally { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            call.reject(error.toString())
            null
        }
    }

    @PluginMethod
    @Throws(InterruptedException::class)
    fun showRewardVideoAd(call: PluginCall) {
        // Both listeners are attached before the ad is shown so that a reward or dismissal
        // completing these futures is forwarded as a plugin event. The call itself resolves only
        // when the show future completes.
        googleAdMob.rewardAdDidReceivedRewardFuture
            .thenAccept { reward -> notifyListeners(RewardAdPluginEvents.Rewarded, reward!!.toJSObject()) }
        googleAdMob.rewardAdDismissedFullScreenFuture
            .thenAccept { notifyListeners(RewardAdPluginEvents.Dismissed, JSObject()) }
        googleAdMob.showNativeRewardedAd(activity).thenAccept {
            call.resolve()
        }.exceptionally { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            call.reject(error.toString())
            null
        }
    }
}
