// Stand-in for the Adjust attribution SDK: keeps the config, tracked events, ad revenues and session
// resumes and pauses it is told, and reports the install's attribution on its first launch.
package com.adjust.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Collections
import java.util.UUID

object Adjust {
    private const val TAG = "Adjust"
    private const val ADID = "adid"

    /** What the SDK was told, for tests. */
    @Volatile
    var config: AdjustConfig? = null
        private set

    @Volatile
    private var attribution: AdjustAttribution? = null

    val events: MutableList<AdjustEvent> = Collections.synchronizedList(mutableListOf())
    val adRevenues: MutableList<AdjustAdRevenue> = Collections.synchronizedList(mutableListOf())

    @Volatile
    var resumeCount = 0
        private set

    @Volatile
    var pauseCount = 0
        private set

    /**
     * Starts the SDK with [adjustConfig]. On the install's first launch its listener then gets the
     * install's attribution on the main thread; later launches keep it unchanged, so they report
     * none.
     */
    @JvmStatic
    fun onCreate(adjustConfig: AdjustConfig) {
        config = adjustConfig
        val isAttributionKnown = preferences(adjustConfig.context).contains(ADID)
        val installAttribution = organicAttribution(adjustConfig.context)
        // Set at once on every launch, with no server contact. The Adjust SDK gets attribution
        // from its backend, so its getAttribution can stay null for a while.
        attribution = installAttribution
        if (isAttributionKnown) return
        Handler(Looper.getMainLooper()).post {
            adjustConfig.onAttributionChangedListener?.onAttributionChanged(installAttribution)
        }
    }

    /** The install's attribution once the SDK has started, else null. */
    @JvmStatic
    fun getAttribution(): AdjustAttribution? = attribution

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
        // Only recorded and logged; the Adjust SDK sends events to its servers.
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
        val preferences = preferences(context)
        val adid = preferences.getString(ADID, null)
            ?: UUID.randomUUID().toString().replace("-", "").also {
                preferences.edit().putString(ADID, it).apply()
            }
        return AdjustAttribution().apply {
            trackerToken = "organic"
            trackerName = "Organic"
            network = "Organic"
            this.adid = adid
            costAmount = Double.NaN
        }
    }

    private fun preferences(context: Context) =
        context.getSharedPreferences("adjust_stand_in", Context.MODE_PRIVATE)
}
