/*
 * Wraps Firebase Remote Config. Init sets the fetch interval, 0 s in dev mode and 3600 s
 * otherwise, loads XML defaults and requests an installation token in the background.
 * fetchRemoteConfigValues runs fetchAndActivate, copies every value into Crashlytics keys and
 * Analytics user properties, and then completes one shared future that getRemoteConfigValues
 * returns. A CompletableFuture completes only once, so a later fetch never changes what callers
 * receive. toJSObject turns the map into a string-valued JSObject for the plugin.
 */
package com.dordalix.solitairehomestory.plugin.remoteConfig.impl

import android.app.Activity
import android.util.Log
import com.getcapacitor.JSObject
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.dordalix.solitairehomestory.R
import com.dordalix.solitairehomestory.plugin.remoteConfig.RemoteConfig
import com.dordalix.solitairehomestory.plugin.remoteConfig.RemoteConfigPlugin
import com.dordalix.solitairehomestory.service.storage.SyncStorage
import java.util.concurrent.CompletableFuture
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FirebaseRemoteConfig : RemoteConfig, KoinComponent {

    /**
     * Used when the fetch task fails without carrying an exception, so the future still completes
     * exceptionally.
     */
    class FirebaseRemoteConfigFetchRequestFailed : Exception()

    private val syncStorage: SyncStorage by inject()
    /**
     * Set from the token listener on success; otherwise it stays null.
     */
    private var installationID: String? = null
    private val remoteConfigValues =
        CompletableFuture<Map<String, FirebaseRemoteConfigValue>>()
    private var remoteConfig = Firebase.remoteConfig

    init {
        val settings = remoteConfigSettings {
            minimumFetchIntervalInSeconds =
                if (syncStorage.getBool(RemoteConfigPlugin.KEY_REMOTE_CONFIG_DEV_MODE)) 0L else 3600L
        }
        remoteConfig.setConfigSettingsAsync(settings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // Passing true to getToken forces a fresh token instead of a cached one.
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener {
            if (it.isSuccessful) {
                installationID = it.result?.token
            } else {
                Log.e("Installations", "Unable to get Installation auth token")
            }
        }
    }

    override fun fetchRemoteConfigValues(activity: Activity) {
        remoteConfig
            .fetchAndActivate()
            .addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    // Values are registered with Crashlytics and Analytics before the future
                    // completes, so code woken by the future finds them already set.
                    registerConfigValuesToFirebase(remoteConfig.all)
                    remoteConfigValues.complete(remoteConfig.all)
                } else {
                    val exception = task.exception
                    if (exception != null) {
                        // Waiters on the future see the task's own exception, which the plugin
                        // records and rejects with.
                        remoteConfigValues.completeExceptionally(exception)
                    } else {
                        remoteConfigValues
                            .completeExceptionally(FirebaseRemoteConfigFetchRequestFailed())
                    }
                }
            }
    }

    private fun registerConfigValuesToFirebase(remoteConfigVariables: Map<String, FirebaseRemoteConfigValue>) {
        for (remoteConfigVariable: Map.Entry<String, FirebaseRemoteConfigValue>
        in remoteConfigVariables.entries) {
            FirebaseCrashlytics.getInstance()
                .setCustomKey(remoteConfigVariable.key, remoteConfigVariable.value.asString())

            Firebase.analytics.setUserProperty(
                remoteConfigVariable.key,
                remoteConfigVariable.value.asString()
            )
        }
    }

    override fun getInstallationID(): String? {
        return installationID
    }

    override fun getRemoteConfigValues(): CompletableFuture<Map<String, FirebaseRemoteConfigValue>> {
        return remoteConfigValues
    }
}

fun Map<String, FirebaseRemoteConfigValue>.toJSObject(): JSObject {
    val jsObject = JSObject()
    for (remoteConfigVariable in this) {
        // A number or boolean value also reaches JavaScript as a string, for example 5 arrives as
        // "5".
        jsObject.put(remoteConfigVariable.key, remoteConfigVariable.value.asString())
    }
    return jsObject
}
