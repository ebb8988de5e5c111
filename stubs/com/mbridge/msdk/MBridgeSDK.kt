// Stand-in for the Mintegral (MBridge) SDK: keeps the consent status and do-not-track flag it is given.
package com.mbridge.msdk

import android.content.Context

class MBridgeSDK internal constructor() {
    /** The values given, null until given, for tests: consent 1 (given) or 0 (refused). */
    @Volatile
    var consentStatus: Int? = null
        private set

    @Volatile
    var doNotTrackStatus: Boolean? = null
        private set

    fun setConsentStatus(context: Context, status: Int) {
        consentStatus = status
    }

    fun setDoNotTrackStatus(status: Boolean) {
        doNotTrackStatus = status
    }
}
