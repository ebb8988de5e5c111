/*
 * Receiver for a rewarded ad being dismissed and for the reward the user earned.
 */
package com.dordalix.solitairehomestory.plugin.ads.listeners

import com.google.android.gms.ads.rewarded.RewardItem

interface RewardedAdContentListener {
    fun onAdDismissedFullScreenContent()
    fun onUserEarnedReward(rewardItem: RewardItem)
}
