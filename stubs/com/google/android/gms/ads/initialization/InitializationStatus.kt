// Stand-in for the Google Mobile Ads SDK initialization status: each ad adapter's readiness.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

class AdapterStatus(val initializationState: State, val description: String) {
    enum class State { NOT_READY, READY }
}
