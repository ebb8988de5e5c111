// Stand-in for Play Games services PlayGames: gives the sign-in client for the device's player,
// who is signed in unless the system property playgames.signedOut is "true" or a test says not.
package com.google.android.gms.games

import android.app.Activity

object PlayGames {
    const val SIGNED_OUT_PROPERTY = "playgames.signedOut"

    /** The player signed in to Play Games on this device. */
    const val PLAYER_ID = "g07342918265013748291"
    const val PLAYER_DISPLAY_NAME = "Device Player"

    /**
     * Whether the device's player is signed in to Play Games. Tests may set it; reset() reads the
     * system property again.
     */
    @Volatile
    var isPlayerSignedIn: Boolean = signedInBySetting()

    fun reset() {
        isPlayerSignedIn = signedInBySetting()
    }

    fun getGamesSignInClient(activity: Activity): GamesSignInClient = GamesSignInClient()

    private fun signedInBySetting(): Boolean = System.getProperty(SIGNED_OUT_PROPERTY) != "true"
}
