// Stand-in for the Google Mobile Ads SDK full-screen callback: told when an ad shows, closes or fails to show.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    companion object {
        const val ERROR_CODE_AD_REUSED = 1
    }
}
