// Stand-in for the Google Mobile Ads SDK reward listener: told the reward a rewarded ad grants.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
