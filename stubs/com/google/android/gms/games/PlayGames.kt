// Stand-in for Play Games services PlayGames: gives the sign-in client for the device's player,
// who is signed in unless the system property playgames.signedOut is "true" or a test says not,
// and who may first have to allow the game's server access (playgames.accessConsentRequired).
package com.google.android.gms.games

import android.app.Activity

object PlayGames {
    const val SIGNED_OUT_PROPERTY = "playgames.signedOut"
    const val ACCESS_CONSENT_REQUIRED_PROPERTY = "playgames.accessConsentRequired"

    /** The player signed in to Play Games on this device. */
    const val PLAYER_ID = "g07342918265013748291"
    const val PLAYER_DISPLAY_NAME = "Device Player"

    /**
     * Whether the device's player is signed in to Play Games. Tests may set it; reset() reads the
     * system property again.
     */
    @Volatile
    var isPlayerSignedIn: Boolean = signedInBySetting()

    /**
     * Whether the player must first allow the game's server access to their account on a Play
     * Games screen, which the user may cancel (system property playgames.accessConsentRequired).
     */
    @Volatile
    var isAccessConsentRequired: Boolean = accessConsentRequiredBySetting()

    fun reset() {
        isPlayerSignedIn = signedInBySetting()
        isAccessConsentRequired = accessConsentRequiredBySetting()
    }

    fun getGamesSignInClient(activity: Activity): GamesSignInClient = GamesSignInClient(activity)

    private fun signedInBySetting(): Boolean = System.getProperty(SIGNED_OUT_PROPERTY) != "true"

    private fun accessConsentRequiredBySetting(): Boolean =
        System.getProperty(ACCESS_CONSENT_REQUIRED_PROPERTY) == "true"
}
