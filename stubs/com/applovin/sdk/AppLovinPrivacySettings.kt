// Stand-in for the AppLovin SDK privacy settings: keeps the consent and do-not-sell flags it is given.
package com.applovin.sdk

import android.content.Context

object AppLovinPrivacySettings {
    /** The values given, null until given, for tests. */
    @Volatile
    var hasUserConsent: Boolean? = null
        private set

    @Volatile
    var doNotSell: Boolean? = null
        private set

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context) {
        this.hasUserConsent = hasUserConsent
    }

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean, context: Context) {
        this.doNotSell = doNotSell
    }
}
