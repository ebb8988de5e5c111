/*
 * Links Play Games sign-in with restoring saved game data through Firebase, and tells the two
 * status listeners about progress. At construction it attaches a handler to the persistence's
 * restoredData, so the restore listener is notified once a restore finishes. initialize starts the
 * login, tells the auth listener when the login ends either way, and starts a restore only after a
 * successful login. The login result arrives through onActivityResult, which the host activity has
 * to forward.
 */
package com.dordalix.solitairehomestory.plugin

import android.app.Activity
import android.content.Intent
import com.dordalix.solitairehomestory.plugin.auth.FirebasePlayGamesAuth
import com.dordalix.solitairehomestory.plugin.listener.FirebasePersistenceStatusListener
import com.dordalix.solitairehomestory.plugin.listener.FirebasePlayGamesAuthStatusListener
import com.dordalix.solitairehomestory.plugin.persistence.FirebasePersistence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class FirebaseManager(
    private val firebasePlayGamesAuth: FirebasePlayGamesAuth,
    private val firebasePersistence: FirebasePersistence,
    private val firebasePlayGamesAuthStatusListener: FirebasePlayGamesAuthStatusListener,
    private val firebasePersistenceStatusListener: FirebasePersistenceStatusListener,
) : KoinComponent {

    init {
        registerRestoreDataListener()
    }

    fun initialize(activity: Activity) {
        val future = firebasePlayGamesAuth.triggerLogin(activity)
        future.thenAccept {
            firebasePlayGamesAuthStatusListener.onAuthenticationComplete()
            restoreData()
        }.exceptionally {
            firebasePlayGamesAuthStatusListener.onAuthenticationComplete()
            null
        }
    }

    private fun restoreData() {
        // Each call creates a new scope that is not tied to any lifecycle, and restore runs on the
        // Default dispatcher, off the main thread.
        CoroutineScope(Dispatchers.Default).launch {
            firebasePersistence.restore()
        }
    }

    private fun registerRestoreDataListener() {
        // Both the result and the error are ignored, so onRestoreComplete fires whether the
        // restore succeeded or failed.
        firebasePersistence.restoredData.handle { _, _ ->
            firebasePersistenceStatusListener.onRestoreComplete()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity) {
        firebasePlayGamesAuth.onActivityResult(requestCode, resultCode, data, activity)
    }
}
