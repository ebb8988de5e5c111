// Stand-in for Play Games services GamesSignInClient: answers the device's sign-in state and, for a
// signed-in player, gives a server auth code (JSON with playerId, displayName and clientId).
package com.google.android.gms.games

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class GamesSignInClient internal constructor() {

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
        val code = JSONObject()
            .put("playerId", PlayGames.PLAYER_ID)
            .put("displayName", PlayGames.PLAYER_DISPLAY_NAME)
            .put("clientId", serverClientId)
        return Tasks.forResult(code.toString())
    }
}
