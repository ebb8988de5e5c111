/*
 * Reports each paid ad event to Adjust as ad revenue from the source "admob_sdk", using the amount
 * and currency carried by AdInfo, unless the injected CheatStatusReader says cheats are on.
 */
package com.dordalix.solitairehomestory.plugin.adjust

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.dordalix.solitairehomestory.plugin.ads.AdRevenueTracker
import com.dordalix.solitairehomestory.plugin.ads.listeners.AdInfo
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.CheatStatusReader
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AdjustAdRevenueTracker : AdRevenueTracker, KoinComponent {
    private val cheatStatusReader: CheatStatusReader by inject()

    override fun onPaidEventListener(adValue: AdInfo) {
        // Checked on every event, so revenue earned while cheats are on is never reported, even
        // after cheats are switched off.
        if (cheatStatusReader.getCheatsEnabled()) {
            return
        }
        val adjustAdRevenue = AdjustAdRevenue("admob_sdk")
        adjustAdRevenue.setRevenue(adValue.value, adValue.currencyCode)
        Adjust.trackAdRevenue(adjustAdRevenue)
    }
}
