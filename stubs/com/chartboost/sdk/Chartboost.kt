// Stand-in for the Chartboost SDK: keeps the data use consent it is given, one per privacy standard.
package com.chartboost.sdk

import android.content.Context
import com.chartboost.sdk.privacy.model.DataUseConsent
import java.util.concurrent.ConcurrentHashMap

object Chartboost {
    /** The latest consent for each privacy standard ("gdpr", "us_privacy"), for tests. */
    val dataUseConsents: MutableMap<String, DataUseConsent> = ConcurrentHashMap()

    @JvmStatic
    fun addDataUseConsent(context: Context, dataUseConsent: DataUseConsent) {
        dataUseConsents[dataUseConsent.privacyStandard] = dataUseConsent
    }
}
