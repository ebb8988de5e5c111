/*
 * Loads and shows a single AdMob interstitial ad, exposing each step as a CompletableFuture for
 * callers that are not in coroutines. prepareInterstitial must succeed first. Its load callback
 * stores the ad and attaches the full-screen and paid-event callbacks. showNativeInterstitialAd
 * then shows the stored ad and returns the future that those callbacks complete. Both calls hand
 * SDK work to the main dispatcher, and paid events reach the optional revenue listener converted
 * to currency units.
 */
package com.dordalix.solitairehomestory.plugin.ads.providers

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.dordalix.solitairehomestory.plugin.ads.listeners.AdInfo
import com.dordalix.solitairehomestory.plugin.ads.listeners.EstimatedAdRevenueListener
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class InterstitialAdProvider(
    var estimatedAdRevenueListener: EstimatedAdRevenueListener? = null
) {
    /**
     * Null until a load succeeds and set back to null by a failed load; the show path rejects
     * while it is null.
     */
    internal var interstitialAd: InterstitialAd? = null
    /**
     * Replaced on every show call; the full-screen shown and failure callbacks complete whichever
     * future is current at that moment.
     */
    private var showAdFuture: CompletableFuture<Unit> = CompletableFuture()

    @Throws(InterruptedException::class)
    fun prepareInterstitial(context: Context, adUnitId: String): CompletableFuture<Unit> {
        val prepareAdFuture: CompletableFuture<Unit> = CompletableFuture()

        // The load call runs on the main dispatcher, and its result arrives later through the
        // callback, which completes prepareAdFuture.
        runBlocking(Dispatchers.Main) {
            val adRequest: AdRequest = AdRequest.Builder().build()

            InterstitialAd.load(
                context,
                adUnitId,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null

                        // Rejects with the SDK's load message, and no ad is kept, so a later show
                        // rejects with InterstitialAdIsNotReady.
                        prepareAdFuture.completeExceptionally(InterstitialAdLoadFailed(adError.message))
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        Log.i(
                            "GoogleAdMob",
                            "InterstitialAd adapter class name:${interstitialAd.responseInfo.mediationAdapterClassName}"
                        )

                        // The qualified assignment is needed because the callback parameter
                        // shadows the property of the same name.
                        this@InterstitialAdProvider.interstitialAd = interstitialAd
                        // The callbacks are attached before the future completes, so a show
                        // started right after completion finds them in place.
                        registerFullScreenCallback(interstitialAd)
                        registerOnPaidEventListener(interstitialAd)

                        prepareAdFuture.complete(Unit)
                    }
                }
            )
        }

        return prepareAdFuture
    }

    @Throws(InterruptedException::class)
    fun showNativeInterstitialAd(activity: Activity): CompletableFuture<Unit> {
        // The future is created before the null check, so the not-ready case still returns a
        // future, rejected at once.
        showAdFuture = CompletableFuture()

        if (interstitialAd == null) {
            showAdFuture.completeExceptionally(InterstitialAdIsNotReady())

            return showAdFuture
        }

        runBlocking(Dispatchers.Main) {
            // This call does not settle the future; onAdShowedFullScreenContent or
            // onAdFailedToShowFullScreenContent does.
            interstitialAd?.show(activity)
        }

        return showAdFuture
    }

    internal fun registerFullScreenCallback(interstitialAd: InterstitialAd) {
        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            // Resolves once the ad is on screen, not when it is dismissed; an ad that fails to show
            // rejects instead.
            override fun onAdShowedFullScreenContent() {
                this@InterstitialAdProvider.showAdFuture.complete(Unit)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                this@InterstitialAdProvider.showAdFuture.completeExceptionally(
                    adError.toGoogleAdMobError()
                )
            }

        }
    }

    internal fun registerOnPaidEventListener(interstitialAd: InterstitialAd) {
        // The listener is captured once when the callback is registered, so assigning a new
        // listener later does not reach an ad that is already loaded.
        val estimatedAdRevenueListener = this.estimatedAdRevenueListener

        interstitialAd.setOnPaidEventListener { adValue: AdValue ->
            val value: Double = adValue.valueMicros.toDouble() / 1000000

            if (estimatedAdRevenueListener != null) {
                val adInfo = AdInfo(adValue.currencyCode, value)

                estimatedAdRevenueListener.onPaidEventListener(adInfo)
            }
        }
    }

    /**
     * Carries the LoadAdError message, while InterstitialAdIsNotReady has no message and signals a
     * show attempted with no loaded ad.
     */
    class InterstitialAdLoadFailed(message: String) : Exception(message)
    class InterstitialAdIsNotReady : Exception()
}
