/*
 * Callback contract through which ad revenue reports arrive as AdInfo values.
 */
package com.dordalix.solitairehomestory.plugin.ads

import com.dordalix.solitairehomestory.plugin.ads.listeners.AdInfo

interface AdRevenueTracker {
    fun onPaidEventListener(adValue: AdInfo)
}
