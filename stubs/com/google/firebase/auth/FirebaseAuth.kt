// Stand-in for Firebase Auth (a sign-in service): signs in the user of a Play Games player from the
// server auth code that the Play Games stand-in issues, and keeps the signed-in user.
package com.google.firebase.auth

import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest

class FirebaseUser internal constructor(val uid: String, val displayName: String?, val photoUrl: Uri?)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val provider: String, internal val serverAuthCode: String)

object PlayGamesAuthProvider {
    const val PROVIDER_ID = "playgames.google.com"

    @JvmStatic
    fun getCredential(serverAuthCode: String): AuthCredential = AuthCredential(PROVIDER_ID, serverAuthCode)
}

class FirebaseAuthInvalidCredentialsException(message: String, cause: Throwable?) : Exception(message, cause)

class FirebaseAuth private constructor() {

    /** The signed-in user; null until a sign-in succeeds. */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Redeems a Play Games server auth code, a JSON text {"playerId", "displayName", "clientId"};
     * the same player always gets the same user.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // The real service sends the code to Firebase servers to be redeemed; here the code is
        // parsed as JSON, the uid is a hash of the player id, and the task is already complete.
        val player = try {
            JSONObject(credential.serverAuthCode)
        } catch (e: JSONException) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed.", e)
            )
        }
        val playerId = player.optString("playerId")
        val displayName = player.optString("displayName")
        if (playerId.isEmpty() || !player.has("displayName")) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("The supplied auth credential names no player.", null)
            )
        }
        val user = FirebaseUser(uidOf(playerId), displayName, Uri.parse("playgames://players/" + Uri.encode(playerId)))
        currentUser = user
        Log.i(TAG, "Signed in user ${user.uid} with ${credential.provider}")
        return Tasks.forResult(AuthResult(user))
    }

    private fun uidOf(playerId: String): String =
        MessageDigest.getInstance("SHA-256").digest(("playgames:$playerId").toByteArray())
            .take(14).joinToString("") { "%02x".format(it) }

    companion object {
        private const val TAG = "FirebaseAuth"

        @JvmStatic
        fun getInstance(): FirebaseAuth =
            FirebaseApp.getInstance().component(FirebaseAuth::class.java) { FirebaseAuth() }
    }
}

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
