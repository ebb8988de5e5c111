/*
 * Declares the remote configuration contract: a fetch started with an Activity, a future of the
 * fetched values, and an installation ID that may be null.
 */
package com.dordalix.solitairehomestory.plugin.remoteConfig

import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import java.util.concurrent.CompletableFuture

interface RemoteConfig {
    fun fetchRemoteConfigValues(activity: Activity)
    fun getRemoteConfigValues(): CompletableFuture<Map<String, FirebaseRemoteConfigValue>>
    fun getInstallationID(): String?
}
