// Stand-in for the Google Mobile Ads SDK paid event: the revenue an ad earned, in micros of a currency.
package com.google.android.gms.ads

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

class AdValue(val valueMicros: Long, val currencyCode: String)
