/*
 * Exposes remote configuration to the Capacitor web layer. It forwards the injected RemoteConfig's
 * value future to JavaScript as a flat object and reports the installation ID. It also flips or
 * reads a dev-mode flag kept in SyncStorage. FirebaseRemoteConfig reads that flag in its init to
 * choose the fetch interval, so a toggle affects only instances built later.
 */
package com.dordalix.solitairehomestory.plugin.remoteConfig

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dordalix.solitairehomestory.plugin.remoteConfig.impl.toJSObject
import com.dordalix.solitairehomestory.service.storage.SyncStorage
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@CapacitorPlugin
class RemoteConfigPlugin : Plugin(), KoinComponent {

    companion object {
        const val KEY_REMOTE_CONFIG_DEV_MODE = "KEY_REMOTE_CONFIG_DEV_MODE"
    }

    private val remoteConfig: RemoteConfig by inject()
    private val syncStorage : SyncStorage by inject()

    @PluginMethod
    fun getRemoteConfigValues(call: PluginCall) {
        // The JavaScript call stays pending until fetchRemoteConfigValues completes the shared
        // future, which then resolves or rejects it.
        remoteConfig
            .getRemoteConfigValues()
            .thenAccept {
                Log.i(
                    RemoteConfig::class.simpleName,
                    "Current configuration: $it"
                )
                call.resolve(it.toJSObject())
            }
            .exceptionally { e ->
                FirebaseCrashlytics.getInstance().recordException(e)

                call.reject(e.toString())
                // exceptionally must return a value, and null ends the chain once the call has
                // been rejected.
                null
            }
    }

    @PluginMethod
    fun getInstallationID(call: PluginCall) {
        // This is null until the token request started in FirebaseRemoteConfig's init succeeds,
        // and it stays null if that request fails.
        call.resolve(
            JSObject().put(
                "installationID",
                remoteConfig.getInstallationID()
            )
        )
    }

    @PluginMethod
    fun toggleDevMode(call: PluginCall) {
        val devMode = syncStorage.getBool(KEY_REMOTE_CONFIG_DEV_MODE)
        syncStorage.saveBool(KEY_REMOTE_CONFIG_DEV_MODE, !devMode)
        call.resolve()
    }

    @PluginMethod
    fun isDevMode(call: PluginCall) {
        val devMode = syncStorage.getBool(KEY_REMOTE_CONFIG_DEV_MODE)
        call.resolve(JSObject().put("isDevMode", devMode))
    }
}
