// Stand-in for the ironSource SDK: keeps the consent flag and the meta data it is given.
package com.ironsource.mediationsdk

import java.util.concurrent.ConcurrentHashMap

object IronSource {
    /** The values given, for tests: consent (null until given) and meta data by key. */
    @Volatile
    var consent: Boolean? = null
        private set

    val metaData: MutableMap<String, String> = ConcurrentHashMap()

    @JvmStatic
    fun setConsent(consent: Boolean) {
        this.consent = consent
    }

    @JvmStatic
    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }
}
