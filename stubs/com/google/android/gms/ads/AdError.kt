// Stand-in for the Google Mobile Ads SDK errors: what failed to load or to show.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String) {
    /**
     * Plain text here, while the SDK's toString gives JSON.
     */
    override fun toString(): String = "AdError(code=$code, message=$message, domain=$domain)"
}

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)
