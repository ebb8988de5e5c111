// Stand-in for the Adjust SDK ad revenue: the revenue an ad source reported, in a currency.
package com.adjust.sdk

class AdjustAdRevenue(val source: String) {
    @Volatile
    var revenue: Double? = null
        private set

    @Volatile
    var currency: String? = null
        private set

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }
}
