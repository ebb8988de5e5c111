/*
 * Watches each incoming progress payload for a drop in level number. The new level is compared
 * with the last one kept in SyncStorage under a fixed key. A lower value is reported to
 * Crashlytics together with the Firebase and profile IDs, and the new level is then stored either
 * way.
 */
package com.dordalix.solitairehomestory.plugin.persistence.progressverification

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dordalix.solitairehomestory.service.storage.SyncStorage

class FirebaseProgressVerification(private val syncStorage: SyncStorage) : ProgressVerification {
    override fun verify(data: Map<String, Any?>) {
        try {
            // A level sent as 12.0 becomes 12; a missing or non-Double value ends the check
            // without saving anything.
            val newLevel = (data["levelNumber"] as? Double)?.toInt() ?: return
            val profileId: String? = data["trackingPlayerId"] as? String
            val firebaseId = FirebaseAuth.getInstance().currentUser?.uid

            val oldLevel = syncStorage.getInt(PERSISTENCE_KEY_LEVEL_NUMBER)
            // Example: stored 12 and new 11 reports a loss, while an equal or higher level passes
            // silently.
            if (newLevel < oldLevel) {
                val exception = ProgressLossException(newLevel, oldLevel, firebaseId, profileId)
                FirebaseCrashlytics.getInstance().recordException(exception)
            }

            syncStorage.saveInt(PERSISTENCE_KEY_LEVEL_NUMBER, newLevel)
        } catch (exception: Exception) {
            // Failures are recorded to Crashlytics instead of propagating.
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
    }

    private class ProgressLossException(
        private val newLevel: Int,
        private val oldLevel: Int,
        val firebaseId: String?,
        val profileId: String?,
    ) : Exception() {
        override val message: String
            get() = "Progress lost on save. New level: $newLevel, old level: $oldLevel. [Firebase ID: $firebaseId, Profile ID: $profileId]"
    }

    companion object {
        private const val PERSISTENCE_KEY_LEVEL_NUMBER = "FirebaseProgressVerification.persistenceKeyLevelNumber"
    }
}
