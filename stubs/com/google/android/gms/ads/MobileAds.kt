// Stand-in for the Google Mobile Ads SDK entry point: keeps the request configuration and reports
// the ad adapters as ready once initialized.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @Volatile
    private var requestConfiguration = RequestConfiguration.Builder().build()

    /** How many times initialize was called, for tests. */
    @Volatile
    var initializeCount = 0
        private set

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        initializeCount++
        val status = InitializationStatus(
            mapOf(MobileAds::class.java.name to AdapterStatus(AdapterStatus.State.READY, "Ready"))
        )
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(status) }
    }

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    @JvmStatic
    fun getRequestConfiguration(): RequestConfiguration = requestConfiguration
}
