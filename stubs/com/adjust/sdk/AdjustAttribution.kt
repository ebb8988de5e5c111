// Stand-in for the Adjust SDK attribution: where the install came from; no field is left null.
package com.adjust.sdk

class AdjustAttribution {
    @JvmField var trackerToken: String = ""
    @JvmField var trackerName: String = ""
    @JvmField var network: String = ""
    @JvmField var campaign: String = ""
    @JvmField var adgroup: String = ""
    @JvmField var creative: String = ""
    @JvmField var clickLabel: String = ""
    @JvmField var adid: String = ""
    @JvmField var costType: String = ""
    /**
     * Starts as NaN, where Adjust leaves an unset cost null.
     */
    @JvmField var costAmount: Double? = Double.NaN
    @JvmField var costCurrency: String = ""
    @JvmField var fbInstallReferrer: String = ""
}
