// Stand-in for the Google Mobile Ads SDK rewarded ad: loads for an ad unit id, plays once and grants
// its reward before it is dismissed, unless the user closes it first (admob.closedBeforeReward).
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class RewardItem(val amount: Int, val type: String)

class RewardedAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    /** The ad unit's reward: -Dadmob.rewardAmount (default 1) of -Dadmob.rewardType (default "reward"). */
    val rewardItem = RewardItem(
        System.getProperty("admob.rewardAmount")?.toInt() ?: 1,
        System.getProperty("admob.rewardType") ?: "reward"
    )

    fun show(activity: Activity, userEarnedRewardListener: OnUserEarnedRewardListener) {
        play(activity) {
            if (System.getProperty(CLOSED_BEFORE_REWARD_PROPERTY) != "true") {
                userEarnedRewardListener.onUserEarnedReward(rewardItem)
            }
        }
    }

    companion object {
        /** "true": the user closes each rewarded ad before it grants its reward. */
        const val CLOSED_BEFORE_REWARD_PROPERTY = "admob.closedBeforeReward"

        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            FullScreenAd.load(adUnitId, ::RewardedAd, loadCallback::onAdLoaded, loadCallback::onAdFailedToLoad)
        }
    }
}
