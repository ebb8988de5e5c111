/*
 * Exposes Play Games sign-in to the Capacitor web layer. getPlatformUserId waits on the shared
 * future of the Koin-injected FirebasePlayGamesAuth, then resolves with the user's id, display
 * name and avatar, or rejects with the failure text.
 */
package com.dordalix.solitairehomestory.plugin.auth

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.auth.FirebaseUser
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@CapacitorPlugin
class FirebasePlayGamesAuthPlugin : Plugin(), KoinComponent {
    companion object {
        const val UID = "id"
        const val DISPLAY_NAME = "displayName"
        const val AVATAR = "avatar"
    }

    private val firebasePlayGamesAuth: FirebasePlayGamesAuth by inject()

    @PluginMethod
    fun getPlatformUserId(call: PluginCall) {
        firebasePlayGamesAuth.triggerLogin(activity).thenAccept { user ->
            call.resolve(getUserJSObject(user))
        }.exceptionally {
            // The throwable here is a CompletionException that wraps the original failure, so its
            // text names both.
            call.reject(it.toString())
            null
        }
    }

    internal fun getUserJSObject(user: FirebaseUser?): JSObject {
        val jsObject = JSObject()
        // A null user or null field becomes the text "null" rather than a missing key.
        jsObject.put(UID, user?.uid.toString())
        jsObject.put(DISPLAY_NAME, user?.displayName.toString())
        jsObject.put(AVATAR, user?.photoUrl.toString())
        return jsObject
    }
}
