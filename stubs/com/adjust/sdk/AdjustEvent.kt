// Stand-in for the Adjust SDK event: an event token with an optional product and revenue.
package com.adjust.sdk

class AdjustEvent(val eventToken: String) {
    @Volatile
    var productId: String? = null
        private set

    @Volatile
    var revenue: Double? = null
        private set

    @Volatile
    var currency: String? = null
        private set

    fun setProductId(productId: String) {
        this.productId = productId
    }

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }
}
