// Stand-in for the AdMob mediation adapter for AdColony: hands out the one set of AdColony app options.
package com.google.ads.mediation.adcolony

object AdColonyMediationAdapter {
    private val appOptions = AdColonyAppOptions()

    @JvmStatic
    fun getAppOptions(): AdColonyAppOptions = appOptions
}
