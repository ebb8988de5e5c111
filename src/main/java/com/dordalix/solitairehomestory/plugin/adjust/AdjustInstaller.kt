/*
 * Starts the Adjust SDK for the application and turns its attribution data into an Attribution
 * value exposed through a CompletableFuture. installAdjust builds the config, attaches the
 * attribution listener and registers the lifecycle callbacks, and the resume and pause methods
 * forward to that same callbacks object. The SDK listener and getAttributionChanged both feed one
 * shared future.
 */
package com.dordalix.solitairehomestory.plugin.adjust

import android.app.Activity
import android.app.Application
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.dordalix.solitairehomestory.R
import com.dordalix.solitairehomestory.plugin.adjust.attribution.Attribution
import com.dordalix.solitairehomestory.plugin.adjust.attribution.AttributionChangeObserver
import java.util.concurrent.CompletableFuture

internal class AdjustInstaller(
    private val application: Application,
) : AttributionChangeObserver {

    private val adjustLifecycleCallbacks = AdjustLifecycleCallbacks()

    /**
     * A CompletableFuture completes only once, so the first attribution delivered wins, and any
     * later change from Adjust leaves this value unchanged.
     */
    private val attributionChanged: CompletableFuture<Attribution> = CompletableFuture()

    private val onAttributionChangedListener = OnAttributionChangedListener {
        attributionChanged.complete(
            Attribution(
                it.trackerToken,
                it.trackerName,
                it.network,
                it.campaign,
                it.adgroup,
                it.creative,
                it.clickLabel,
                it.adid,
                it.costType,
                when {
                    // A NaN cost becomes null, so consumers see a missing cost rather than a
                    // number that fails every comparison.
                    it.costAmount!!.isNaN() -> null
                    else -> it.costAmount
                },
                it.costCurrency,
                it.fbInstallReferrer,
            ),
        )
    }

    override fun getAttributionChanged(): CompletableFuture<Attribution> {
        // Adjust reports a change only when the attribution changes, so on a later launch the
        // attribution it already holds completes the future.
        Adjust.getAttribution()?.let(onAttributionChangedListener::onAttributionChanged)
        return attributionChanged
    }

    fun installAdjust() {
        val config =
            AdjustConfig(
                application,
                "YOUR_ADJUST_APP_TOKEN",
                AdjustConfig.ENVIRONMENT_PRODUCTION,
            )
        // Asks Adjust to include cost data, which fills the cost fields copied into Attribution.
        config.setNeedsCost(true)

        config.setFbAppId(
            application.applicationContext.getString(R.string.facebook_app_id),
        )
        config.setOnAttributionChangedListener(onAttributionChangedListener)

        config.setLogLevel(LogLevel.WARN)
        Adjust.onCreate(config)
        application.registerActivityLifecycleCallbacks(adjustLifecycleCallbacks)
    }

    fun onActivityResumed(activity: Activity) {
        adjustLifecycleCallbacks.onActivityResumed(activity)
    }

    fun onActivityPaused(activity: Activity) {
        adjustLifecycleCallbacks.onActivityPaused(activity)
    }
}
