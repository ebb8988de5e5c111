/*
 * Signs the player into Firebase through Google Play Games and publishes the result through one
 * shared CompletableFuture. If a Firebase user already exists, the future completes at once.
 * Otherwise a silent Play Games check leads to a server-side auth code request, and that code is
 * exchanged for a Firebase credential. When the code request fails with a sign-in-required
 * ApiException that carries a resolution, a resolution activity is launched, and the host must
 * pass its result to onActivityResult so the chain can resume. Every failure goes through
 * handleError, which fails the future and records the exception in Crashlytics.
 */
package com.dordalix.solitairehomestory.plugin.auth

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.GamesSignInClient
import com.google.android.gms.games.PlayGames
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PlayGamesAuthProvider
import com.google.firebase.auth.auth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dordalix.solitairehomestory.R
import java.util.concurrent.CompletableFuture

/**
 * Each instance runs at most one sign-in, because its future and flag are never reset; a new
 * attempt needs a new instance.
 */
class FirebasePlayGamesAuth {

    /**
     * These are used when a task fails without carrying its own exception, so every failure path
     * still fails the future with a distinct type. The authentication-result variant instead keeps
     * an existing exception's text as its message.
     */
    class FirebasePlayGameAutoLoginFailed : Exception()
    class FirebasePlayGameAuthenticationResultFailed(message: String) : Exception(message)
    class FirebaseManualAuthenticationFailed : Exception()
    class FirebaseServerSideAccessFailed : Exception()
    class FirebaseAuthenticationWithCredentialFailed : Exception()
    class RequestServerSideAccessNoAuthToken : Exception()

    private val auth: FirebaseAuth = Firebase.auth

    private lateinit var gamesSignInClient: GamesSignInClient
    /**
     * This is the shared result for every caller. A CompletableFuture keeps only its first
     * outcome, so later complete or completeExceptionally calls have no effect.
     */
    private val nativeAuthComplete = CompletableFuture<FirebaseUser?>()
    private lateinit var webClientId: String

    private var isLoginTriggered: Boolean = false

    fun triggerLogin(activity: Activity): CompletableFuture<FirebaseUser?> {
        // A settled future is returned as it is, even a failed one. The flag check below stops a
        // second chain from starting while the first is still pending.
        if (nativeAuthComplete.isDone) return nativeAuthComplete
        if (isLoginTriggered) return nativeAuthComplete
        isLoginTriggered = true

        // Both lateinit fields must be set here before the chain starts, because every later step
        // reads them.
        gamesSignInClient = PlayGames.getGamesSignInClient(activity)
        webClientId = activity.resources.getString(R.string.default_web_client_id)
        val currentUser = auth.currentUser
        if (currentUser == null) {
            checkPlayGamesAuthStatus(activity)
        } else {
            nativeAuthComplete.complete(currentUser)
        }
        return nativeAuthComplete
    }

    private fun checkPlayGamesAuthStatus(activity: Activity) {
        // AUTO, try to sign in silently
        gamesSignInClient.isAuthenticated().addOnCompleteListener { isAuthenticatedTask ->
            if (isAuthenticatedTask.isSuccessful && isAuthenticatedTask.result.isAuthenticated) {
                requestFirebaseCredentials(activity)
            } else {
                // Disable your integration with Play Games Services or show a
                // login button to ask  players to sign-in. Clicking it should
                // call GamesSignInClient.signIn().
                val isAuthenticatedException = isAuthenticatedTask.exception
                if (isAuthenticatedException != null) {
                    handleError(FirebasePlayGameAuthenticationResultFailed(isAuthenticatedException.toString()))
                } else {
                    handleError(FirebasePlayGameAutoLoginFailed())
                }
            }
        }
    }

    private fun manualSignIn(activity: Activity) {
        gamesSignInClient.signIn().addOnCompleteListener { isAuthenticatedTask ->
            if (isAuthenticatedTask.isSuccessful && isAuthenticatedTask.result.isAuthenticated) {
                requestFirebaseCredentials(activity)
            } else {
                val isAuthenticatedException = isAuthenticatedTask.exception
                if (isAuthenticatedException != null) {
                    handleError(isAuthenticatedException)
                } else {
                    handleError(FirebaseManualAuthenticationFailed())
                }
            }
        }
    }

    private fun requestFirebaseCredentials(activity: Activity) {
        // The second argument leaves forceRefreshToken off. The returned auth code is what
        // Firebase exchanges for a credential.
        gamesSignInClient.requestServerSideAccess(webClientId, false)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val authCode = task.result
                    if (authCode != null) {
                        authenticateWithFirebaseCredential(authCode)
                    } else {
                        handleError(RequestServerSideAccessNoAuthToken())
                    }
                } else {
                    val exception = task.exception
                    if (exception != null) {
                        // A failure that carries an exception may still be resolvable by the user,
                        // so it goes through the resolution check before failing.
                        checkResolutionIfAvailable(exception, activity)
                    } else {
                        handleError(FirebaseServerSideAccessFailed())
                    }
                }
            }
    }

    private fun authenticateWithFirebaseCredential(idToken: String) {
        val credential = PlayGamesAuthProvider.getCredential(idToken)
        // On success the future gets auth.currentUser, which is the user just signed in.
        auth.signInWithCredential(credential).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                nativeAuthComplete.complete(auth.currentUser)
            } else {
                val firebaseServerSideAccessException = task.exception
                if (firebaseServerSideAccessException != null) {
                    handleError(firebaseServerSideAccessException)
                } else {
                    handleError(FirebaseAuthenticationWithCredentialFailed())
                }
            }
        }
    }

    private fun checkResolutionIfAvailable(firebaseServerSideAccessException: Exception, activity: Activity) {
        // Only a SIGN_IN_REQUIRED ApiException with a resolution launches UI; every other case
        // fails the future.
        if (firebaseServerSideAccessException is ApiException && firebaseServerSideAccessException.statusCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
            val status = firebaseServerSideAccessException.status
            if (status.hasResolution()) {
                try {
                    // The future stays pending here. The outcome arrives in the activity's
                    // onActivityResult with request code RC_RESOLVE, and the activity must forward
                    // it to this class.
                    status.startResolutionForResult(activity, RC_RESOLVE)
                } catch (firebaseServerSideAccessResolutionException: Exception) {
                    handleError(firebaseServerSideAccessResolutionException)
                }
            } else {
                handleError(firebaseServerSideAccessException)
            }
        } else {
            handleError(firebaseServerSideAccessException)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity) {
        // A cancelled or dismissed resolution fails the shared future; any other request code
        // does nothing.
        if (requestCode == RC_RESOLVE && resultCode == Activity.RESULT_OK) {
            // After a successful resolution, the auth code request is retried rather than the
            // silent check.
            requestFirebaseCredentials(activity)
        } else if (requestCode == RC_RESOLVE) {
            handleError(FirebaseManualAuthenticationFailed())
        }
    }

    private fun handleError(ex: Exception) {
        // The future fails before the exception is logged. If the future has already settled, this
        // call has no effect, but Crashlytics still records the exception.
        nativeAuthComplete.completeExceptionally(ex)
        FirebaseCrashlytics.getInstance().recordException(ex)
    }

    private val RC_RESOLVE = 9001
}
