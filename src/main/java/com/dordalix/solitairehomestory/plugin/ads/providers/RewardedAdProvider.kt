/*
 * Loads one AdMob rewarded ad and shows it, with each step reported through a CompletableFuture.
 * prepareRewardVideoAd must succeed first: it stores the ad in rewardedAd and attaches the
 * full-screen callback and the paid-event listener. showNativeRewardedAd then completes the shared
 * showAdFuture field, as do the callbacks attached at load time. Paid events are converted from
 * micros and forwarded to the revenue listener.
 */
package com.dordalix.solitairehomestory.plugin.ads.providers

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.dordalix.solitairehomestory.plugin.ads.helper.GoogleAdMobError
import com.dordalix.solitairehomestory.plugin.ads.listeners.AdInfo
import com.dordalix.solitairehomestory.plugin.ads.listeners.EstimatedAdRevenueListener
import com.dordalix.solitairehomestory.plugin.ads.listeners.RewardedAdContentListener
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Wraps the SDK error's message text in a GoogleAdMobError, so failures to show reach callers as
 * that type.
 */
fun AdError.toGoogleAdMobError(): Error {
    return GoogleAdMobError("$message")
}

class RewardedAdProvider(
    var estimatedAdRevenueListener: EstimatedAdRevenueListener? = null,
    var rewardedAdContentListener: RewardedAdContentListener? = null,
) {
    object RewardAdPluginEvents {
        const val Rewarded = "GoogleAdMob-Rewarded"
        const val Dismissed = "GoogleAdMob-Dismissed"
    }

    class RewardVideoAdLoadFailed(message: String) : Exception(message)

    class RewardVideoAdIsNotReady: Exception()

    private var rewardedAd: RewardedAd? = null

    /**
     * The callbacks attached at load read this field when they fire, so they complete whichever
     * future the latest show call created.
     */
    private var showAdFuture: CompletableFuture<Unit> = CompletableFuture()

    @Throws(InterruptedException::class)
    fun prepareRewardVideoAd(context: Context, adUnitId: String): CompletableFuture<Unit> {
        val future = CompletableFuture<Unit>()
        // Blocks the caller until the load request is issued on the main thread. The returned
        // future completes later, in one of the two callbacks below.
        runBlocking(Dispatchers.Main) {
            val adRequest = AdRequest.Builder().build()

            RewardedAd.load(context, adUnitId, adRequest, object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                    future.completeExceptionally(RewardVideoAdLoadFailed(adError.message))
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    Log.i("GoogleAdMob", "RewardedAd adapter class name:${ad.responseInfo.mediationAdapterClassName}")
                    rewardedAd = ad
                    // Callbacks are attached before the future completes, so a show that follows
                    // completion always has them.
                    registerFullScreenCallback(ad)
                    registerOnPaidEventListener(ad)
                    future.complete(Unit)
                }
            })
        }
        return future
    }

    @Throws(InterruptedException::class)
    fun showNativeRewardedAd(activity: Activity): CompletableFuture<Unit> {
        // Each show gets a fresh future. Reward and dismissal may both call complete, but only the
        // first call takes effect, because a completed future ignores later ones.
        showAdFuture = CompletableFuture()
        // Showing without a successful prepare fails at once, without touching the main thread.
        if (rewardedAd == null) {
            showAdFuture.completeExceptionally(RewardVideoAdIsNotReady())
            return showAdFuture
        }

        runBlocking(Dispatchers.Main) {
            rewardedAd?.let { ad ->
                ad.show(activity) { rewardItem ->
                    rewardedAdContentListener?.onUserEarnedReward(rewardItem)
                    // The future completes when a reward is earned, or at dismissal when the ad is
                    // closed before that.
                    showAdFuture.complete(Unit)
                }
            }
        }
        return showAdFuture
    }

    private fun registerFullScreenCallback(rewardedAd: RewardedAd) {
        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                rewardedAdContentListener?.onAdDismissedFullScreenContent()
                showAdFuture.complete(Unit)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                showAdFuture.completeExceptionally(adError.toGoogleAdMobError())
            }
        }
    }

    private fun registerOnPaidEventListener(rewardedAd: RewardedAd) {
        // The listener is captured when the ad loads, so reassigning the property later does not
        // affect this ad.
        val estimatedAdRevenueListener = this.estimatedAdRevenueListener
        rewardedAd.setOnPaidEventListener { adValue ->
            // Revenue is reported in micros of the currency unit
            val value = adValue.valueMicros / 1_000_000.0
            if (estimatedAdRevenueListener != null) {
                val info = AdInfo(
                    adValue.currencyCode,
                    value
                )
                estimatedAdRevenueListener.onPaidEventListener(info)
            }
        }
    }
}
