// Stand-in for the AdColony SDK app options (com.adcolony.sdk in the real SDK): keeps the privacy
// frameworks and consent strings it is given.
package com.google.ads.mediation.adcolony

import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is internal here, unlike AdColony's public one.
 */
class AdColonyAppOptions internal constructor() {
    /** The values given by privacy framework ("GDPR", "CCPA"), for tests. */
    val privacyFrameworkRequired: MutableMap<String, Boolean> = ConcurrentHashMap()
    val privacyConsentStrings: MutableMap<String, String> = ConcurrentHashMap()

    fun setPrivacyFrameworkRequired(type: String, required: Boolean): AdColonyAppOptions {
        privacyFrameworkRequired[type] = required
        return this
    }

    fun setPrivacyConsentString(type: String, consentString: String): AdColonyAppOptions {
        privacyConsentStrings[type] = consentString
        return this
    }
}
