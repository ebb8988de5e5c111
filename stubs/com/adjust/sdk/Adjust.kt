// Stand-in for the Adjust attribution SDK: keeps the config, tracked events, ad revenues and session
// resumes and pauses it is told, and reports the install's attribution once started.
package com.adjust.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Collections
import java.util.UUID

object Adjust {
    private const val TAG = "Adjust"

    /** What the SDK was told, for tests. */
    @Volatile
    var config: AdjustConfig? = null
        private set

    @Volatile
    var attribution: AdjustAttribution? = null
        private set

    val events: MutableList<AdjustEvent> = Collections.synchronizedList(mutableListOf())
    val adRevenues: MutableList<AdjustAdRevenue> = Collections.synchronizedList(mutableListOf())

    @Volatile
    var resumeCount = 0
        private set

    @Volatile
    var pauseCount = 0
        private set

    /**
     * Starts the SDK with [adjustConfig]; its listener then gets the install's attribution on the
     * main thread.
     */
    @JvmStatic
    fun onCreate(adjustConfig: AdjustConfig) {
        config = adjustConfig
        val installAttribution = organicAttribution(adjustConfig.context)
        attribution = installAttribution
        Handler(Looper.getMainLooper()).post {
            adjustConfig.onAttributionChangedListener?.onAttributionChanged(installAttribution)
        }
    }

    @JvmStatic
    fun onResume() {
        synchronized(this) { resumeCount++ }
    }

    @JvmStatic
    fun onPause() {
        synchronized(this) { pauseCount++ }
    }

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        events.add(event)
        Log.i(TAG, "Tracked event ${event.eventToken} ${event.productId ?: ""} ${event.revenue ?: ""} ${event.currency ?: ""}")
    }

    @JvmStatic
    fun trackAdRevenue(adRevenue: AdjustAdRevenue) {
        adRevenues.add(adRevenue)
        Log.i(TAG, "Tracked ad revenue from ${adRevenue.source}: ${adRevenue.revenue} ${adRevenue.currency}")
    }

    /**
     * An install that came from no campaign, with this device's Adjust id (made once and kept in
     * the app's preferences). Its cost is unknown, so the cost amount is NaN.
     */
    private fun organicAttribution(context: Context): AdjustAttribution {
        val preferences = context.getSharedPreferences("adjust_stand_in", Context.MODE_PRIVATE)
        val adid = preferences.getString("adid", null)
            ?: UUID.randomUUID().toString().replace("-", "").also {
                preferences.edit().putString("adid", it).apply()
            }
        return AdjustAttribution().apply {
            trackerToken = "organic"
            trackerName = "Organic"
            network = "Organic"
            this.adid = adid
            costAmount = Double.NaN
        }
    }
}
