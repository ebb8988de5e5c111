// Stand-in for the Google Mobile Ads SDK full-screen ads (interstitial and rewarded): loads an ad for
// an ad unit id and plays it once, reporting its paid event and closing, all on the main thread.
package com.google.android.gms.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.Collections

abstract class FullScreenAd internal constructor(val adUnitId: String) {
    /**
     * Always names AdMob's adapter here, while the SDK's response info names the adapter that
     * served the ad.
     */
    val responseInfo = ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter")
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var onPaidEventListener: OnPaidEventListener? = null
    private var shown = false

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    /**
     * Plays the ad: it is shown, one paid event, then [whilePlaying], then the ad is dismissed. An
     * ad plays once; showing it again fails to show.
     */
    internal fun play(activity: Activity, whilePlaying: () -> Unit) {
        val shownBefore = shown
        shown = true
        Handler(Looper.getMainLooper()).post {
            if (shownBefore) {
                fullScreenContentCallback?.onAdFailedToShowFullScreenContent(
                    AdError(FullScreenContentCallback.ERROR_CODE_AD_REUSED, "The ad has already been shown.", DOMAIN)
                )
                return@post
            }
            shownAdUnitIds.add(adUnitId)
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            // Every showing reports the same value from the system properties, while the SDK
            // reports what the ad network paid for that impression.
            onPaidEventListener?.onPaidEvent(paidValue())
            whilePlaying()
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        private const val DOMAIN = "com.google.android.gms.ads"

        /** Ad unit ids of the ads loaded and of the ads shown, in order, for tests. */
        val loadedAdUnitIds: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val shownAdUnitIds: MutableList<String> = Collections.synchronizedList(mutableListOf())

        /** What one showing earns: -Dadmob.valueMicros (default 1500) in -Dadmob.currencyCode (default USD). */
        private fun paidValue() = AdValue(
            System.getProperty("admob.valueMicros")?.toLong() ?: 1500L,
            System.getProperty("admob.currencyCode") ?: "USD"
        )

        /** Answers on the main thread: the ad, or an invalid request for an empty ad unit id. */
        internal fun <T : FullScreenAd> load(
            adUnitId: String,
            makeAd: (String) -> T,
            loaded: (T) -> Unit,
            failed: (LoadAdError) -> Unit
        ) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isBlank()) {
                    failed(
                        LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit ID is empty.", DOMAIN)
                    )
                } else {
                    loadedAdUnitIds.add(adUnitId)
                    loaded(makeAd(adUnitId))
                }
            }
        }
    }
}
