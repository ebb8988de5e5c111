// Stand-in for Play Games services GamesSignInClient: answers the device's sign-in state and, for a
// signed-in player, gives a server auth code (JSON with playerId, displayName and clientId), or
// asks first for the player's consent on a screen that resolves the failure.
package com.google.android.gms.games

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class GamesSignInClient internal constructor(private val activity: Activity) {

    fun isAuthenticated(): Task<AuthenticationResult> =
        Tasks.forResult(AuthenticationResult(PlayGames.isPlayerSignedIn))

    /**
     * There is no sign-in screen to show, so the answer is the device's sign-in state.
     */
    fun signIn(): Task<AuthenticationResult> =
        Tasks.forResult(AuthenticationResult(PlayGames.isPlayerSignedIn))

    fun requestServerSideAccess(serverClientId: String, forceRefreshToken: Boolean): Task<String> {
        if (!PlayGames.isPlayerSignedIn) {
            return Tasks.forException(
                ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Player is not signed in"))
            )
        }
        if (PlayGames.isAccessConsentRequired) {
            val consentScreen = Intent(ACTION_ACCESS_CONSENT).setPackage(activity.packageName)
            val resolution = PendingIntent.getActivity(activity, 0, consentScreen, PendingIntent.FLAG_IMMUTABLE)
            return Tasks.forException(
                ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Player has not allowed access", resolution))
            )
        }
        val code = JSONObject()
            .put("playerId", PlayGames.PLAYER_ID)
            .put("displayName", PlayGames.PLAYER_DISPLAY_NAME)
            .put("clientId", serverClientId)
        return Tasks.forResult(code.toString())
    }

    companion object {
        const val ACTION_ACCESS_CONSENT = "com.google.android.gms.games.ACCESS_CONSENT"
    }
}
