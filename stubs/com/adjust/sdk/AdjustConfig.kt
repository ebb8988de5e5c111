// Stand-in for the Adjust SDK config: keeps the app token, environment and options it is given.
package com.adjust.sdk

import android.content.Context

fun interface OnAttributionChangedListener {
    fun onAttributionChanged(attribution: AdjustAttribution)
}

enum class LogLevel { WARN }

/**
 * Accepts any app token and environment. Adjust checks both and refuses to start with a malformed
 * one.
 */
class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    @Volatile
    var needsCost = false
        private set

    @Volatile
    var fbAppId: String? = null
        private set

    @Volatile
    var onAttributionChangedListener: OnAttributionChangedListener? = null
        private set

    @Volatile
    var logLevel: LogLevel? = null
        private set

    fun setNeedsCost(needsCost: Boolean) {
        this.needsCost = needsCost
    }

    fun setFbAppId(fbAppId: String) {
        this.fbAppId = fbAppId
    }

    fun setOnAttributionChangedListener(onAttributionChangedListener: OnAttributionChangedListener) {
        this.onAttributionChangedListener = onAttributionChangedListener
    }

    fun setLogLevel(logLevel: LogLevel) {
        this.logLevel = logLevel
    }

    companion object {
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}
