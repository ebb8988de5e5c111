// Stand-in for the Vungle (Liftoff) SDK privacy settings: keeps the GDPR and CCPA status it is given.
package com.vungle.ads

/**
 * Only records the statuses given, for tests to read back.
 */
object VunglePrivacySettings {
    /** The values given, null until given, for tests. */
    @Volatile
    var gdprStatus: Boolean? = null
        private set

    @Volatile
    var gdprMessageVersion: String? = null
        private set

    @Volatile
    var ccpaStatus: Boolean? = null
        private set

    @JvmStatic
    fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String) {
        gdprStatus = optIn
        gdprMessageVersion = consentMessageVersion
    }

    @JvmStatic
    fun setCCPAStatus(optIn: Boolean) {
        ccpaStatus = optIn
    }
}
