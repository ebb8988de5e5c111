// Stand-in for Firebase Installations: the installation's auth token, made once and kept.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.Base64

class InstallationTokenResult internal constructor(val token: String)

class FirebaseInstallations private constructor() {

    private val tokenResult by lazy {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        InstallationTokenResult(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes))
    }

    /**
     * forceRefresh is ignored; the real SDK fetches a new token when it is true.
     */
    fun getToken(forceRefresh: Boolean): Task<InstallationTokenResult> = Tasks.forResult(tokenResult)

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseInstallations =
            FirebaseApp.getInstance().component(FirebaseInstallations::class.java) { FirebaseInstallations() }
    }
}
