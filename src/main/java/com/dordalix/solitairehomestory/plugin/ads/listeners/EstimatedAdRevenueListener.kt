/*
 * Callback that receives paid-event revenue already converted to an AdInfo.
 */
package com.dordalix.solitairehomestory.plugin.ads.listeners

interface EstimatedAdRevenueListener {
    fun onPaidEventListener(adValue: AdInfo)
}
