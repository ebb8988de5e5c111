// Stand-in for Play Games services PlayGamesSdk: the SDK's start-up call.
package com.google.android.gms.games

import android.content.Context
import android.util.Log

object PlayGamesSdk {
    @Volatile
    var isInitialized: Boolean = false
        private set

    fun initialize(context: Context) {
        isInitialized = true
        Log.d("PlayGamesSdk", "initialized for ${context.packageName}")
    }
}
