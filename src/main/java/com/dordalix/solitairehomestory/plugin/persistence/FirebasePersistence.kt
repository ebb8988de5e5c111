/*
 * Keeps the signed-in player's data in one Firestore document, found under "users" by the user's
 * uid. save merges partial maps into it, and restore reads it from the server, caches it in
 * localCopy and completes restoredData. commitBatchUpdate folds each queued map into localCopy and
 * overwrites the whole document with that cache. Run restore before batch updates, or the
 * overwrite starts from an empty map.
 */
package com.dordalix.solitairehomestory.plugin.persistence

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CompletableFuture

class FirebasePersistence {

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private var localCopy: Map<String, Any?> = mutableMapOf()

    val restoredData = CompletableFuture<Map<String, Any>?>()

    /**
     * Only the given keys change. Any error, including having no signed-in user, completes the
     * future exceptionally instead of throwing.
     */
    fun save(partialPlayerData: Map<String, Any?>): CompletableFuture<Boolean> {
        val future = CompletableFuture<Boolean>()
        try {
            getUserDocument()
                .set(partialPlayerData, SetOptions.merge())
                .addOnSuccessListener { future.complete(true) }
                .addOnFailureListener { error -> future.completeExceptionally(error) }
        } catch (e: Exception) {
            future.completeExceptionally(e)
        }
        return future
    }

    fun clear(partialPlayerData: Map<String, Any?>): CompletableFuture<Boolean> {
        // Emptying the cache means a later batch update writes only data queued after this call.
        localCopy = mutableMapOf()
        return save(partialPlayerData)
    }

    suspend fun restore() {
        try {
            val snapshot = getUserDocument()
                .get(Source.SERVER)
                .await()
            // If the document is missing, the data is null, so the cache is kept and restoredData
            // completes with null.
            snapshot.data?.let {
                localCopy = it.toMutableMap()
            }
            restoredData.complete(snapshot.data)
        } catch (e: Exception) {
            restoredData.completeExceptionally(e)
        }
    }

    /**
     * Throws when nobody is signed in.
     */
    private fun getUserDocument(): DocumentReference {
        return FirebaseAuth.getInstance().currentUser?.let {
            db.collection("users").document(it.uid)
        } ?: throw FirebaseNoUserWhileGettingUserDocument()
    }

    fun commitBatchUpdate(unsavedData: List<Map<String, Any?>>) {
        val batch = db.batch()

        // Each entry is merged into the local copy and the whole document is overwritten with it
        unsavedData.forEach {
            localCopy += (it)
            // Each set writes the cache as it stands after that merge, so the last set holds every
            // queued entry.
            batch.set(getUserDocument(), localCopy)
        }
        // The caller gets no result; failures are only recorded in Crashlytics.
        batch.commit()
            .addOnSuccessListener {  }
            .addOnFailureListener  { error -> FirebaseCrashlytics.getInstance().recordException(error) }
    }

    class FirebaseNoUserWhileGettingUserDocument : Exception()
}
