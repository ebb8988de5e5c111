/*
 * Callback with one method, signalling that authentication has finished.
 */
package com.dordalix.solitairehomestory.plugin.listener

interface FirebasePlayGamesAuthStatusListener {
    fun onAuthenticationComplete()
}
