/*
 * Wraps the Google Mobile Ads SDK: it initialises the SDK, then hands the preparing and showing of
 * interstitial and rewarded ads to two provider objects. Revenue reports from both providers are
 * forwarded unchanged to the injected tracker. Outcomes of a rewarded ad are exposed through two
 * public futures. The rewarded provider's content listener completes these futures, and they are
 * replaced with fresh ones once the ad is dismissed. Callers should therefore read the properties
 * again for each ad rather than keeping the old references.
 */
package com.dordalix.solitairehomestory.plugin.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.getcapacitor.JSObject
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.rewarded.RewardItem
import com.dordalix.solitairehomestory.plugin.ads.helper.AdConfiguration
import com.dordalix.solitairehomestory.plugin.ads.listeners.AdInfo
import com.dordalix.solitairehomestory.plugin.ads.listeners.EstimatedAdRevenueListener
import com.dordalix.solitairehomestory.plugin.ads.listeners.RewardedAdContentListener
import com.dordalix.solitairehomestory.plugin.ads.providers.InterstitialAdProvider
import com.dordalix.solitairehomestory.plugin.ads.providers.RewardedAdProvider
import java.util.concurrent.CompletableFuture

class GoogleAdMob(private var adRevenueTracker: AdRevenueTracker) {

    private val interstitialAdProvider = InterstitialAdProvider()
    private val rewardAdProvider =  RewardedAdProvider()

    /**
     * Completes with the earned reward item. It stays pending for an ad that is dismissed without
     * a reward, and that pending instance is then discarded by the reset.
     */
    var rewardAdDidReceivedRewardFuture: CompletableFuture<RewardItem> = CompletableFuture()
    var rewardAdDismissedFullScreenFuture: CompletableFuture<Unit> = CompletableFuture()

    init {
        setupAdsListeners()
    }

    private fun setupAdsListeners() {

        // Both providers route their paid events to the same tracker, so the tracker cannot tell
        // which ad format produced a value except from the AdInfo itself.
        interstitialAdProvider.estimatedAdRevenueListener = (object : EstimatedAdRevenueListener {
            override fun onPaidEventListener(adValue: AdInfo) {
                adRevenueTracker.onPaidEventListener(adValue)
            }
        })

        rewardAdProvider.estimatedAdRevenueListener = (object : EstimatedAdRevenueListener {
            override fun onPaidEventListener(adValue: AdInfo) {
                adRevenueTracker.onPaidEventListener(adValue)
            }
        })

        rewardAdProvider.rewardedAdContentListener = (object : RewardedAdContentListener {

            override fun onAdDismissedFullScreenContent() {

                // The future is completed before it is replaced, so anyone already waiting on the
                // current instance is notified, and the next ad starts with uncompleted futures.
                rewardAdDismissedFullScreenFuture.complete(Unit)
                resetRewardAdNotifiers()
            }

            override fun onUserEarnedReward(rewardItem: RewardItem) {
                rewardAdDidReceivedRewardFuture.complete(rewardItem)
            }
        })



    }

    class MobileAdsInitializeFailed : Exception()

    fun initialise(context: Context, adConfiguration: AdConfiguration): CompletableFuture<Unit> {
        /**
         * A null list counts as empty, so a request configuration is set only when at least one
         * test device id is supplied.
         */
        if ((adConfiguration.testDeviceIds ?: arrayListOf()).isNotEmpty()) {
            MobileAds.setRequestConfiguration(RequestConfiguration.Builder().setTestDeviceIds((adConfiguration.testDeviceIds)).build())
        }


        val completableFuture: CompletableFuture<Unit> = CompletableFuture()
        /**
         * The future is settled inside the SDK's completion callback, not by the time this method
         * returns.
         */
        MobileAds.initialize(context) { initializationStatus: InitializationStatus ->
            val statusMap = initializationStatus.adapterStatusMap

            // Succeeds as soon as one adapter reports READY; fails if none does
            for (adapterClass: String in statusMap.keys) {
                val status = statusMap.get(adapterClass)
                Log.i(
                    "GoogleAdMob",
                    "Ad adapter class: $adapterClass status: ${status?.initializationState}"
                )
                // For example, with adapters reporting NOT_READY and READY, the future completes
                // on the READY one and the loop stops there.
                if (status?.initializationState == AdapterStatus.State.READY) {
                    completableFuture.complete(Unit)
                    return@initialize
                }
            }
            // Also reached when the status map is empty.
            completableFuture.completeExceptionally(MobileAdsInitializeFailed())

        }

        return completableFuture


    }

    /**
     * Each prepare and show method returns the provider's future directly and adds no state of its
     * own.
     */
    @Throws(InterruptedException::class)
    fun prepareInterstitial(context: Context, adUnitId: String): CompletableFuture<Unit>{
        return interstitialAdProvider.prepareInterstitial(context, adUnitId)
    }
    @Throws(InterruptedException::class)
    fun showNativeInterstitialAd(activity: Activity): CompletableFuture<Unit> {
        return interstitialAdProvider.showNativeInterstitialAd(activity)
    }

    @Throws(InterruptedException::class)
    fun showNativeRewardedAd(activity: Activity): CompletableFuture<Unit>{

        return rewardAdProvider.showNativeRewardedAd(activity)

    }

    @Throws(InterruptedException::class)
    fun prepareRewardVideoAd(context: Context, adUnitId: String): CompletableFuture<Unit> {

        return rewardAdProvider.prepareRewardVideoAd(context, adUnitId)
    }

    /**
     * Swaps in new instances and leaves the old ones untouched, so earlier holders keep whatever
     * result they already saw.
     */
    private fun resetRewardAdNotifiers(){
        rewardAdDidReceivedRewardFuture = CompletableFuture()
        rewardAdDismissedFullScreenFuture = CompletableFuture()
    }

}

/**
 * Converts a reward to a JSObject, for example amount 10 and type coins becomes
 * {"amount":10,"type":"coins"}.
 */
internal fun RewardItem.toJSObject(): JSObject {
    return JSObject().apply {
        put("amount", this@toJSObject.amount)
        put("type", this@toJSObject.type)
    }
}
