/*
 * Connects the JavaScript side's restore, save and clear calls to remote persistence, and rejects
 * each call when no Firebase user is signed in. Saves go either straight to firebasePersistence or
 * through a batch handler that gathers changes and passes them to commitBatchUpdate through the
 * listener. The periodic batch timer starts only after a restore attempt has finished and the
 * remote config flag is on. Pausing the app flushes and stops the timer, and resuming restarts it.
 */
package com.dordalix.solitairehomestory.plugin.persistence

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dordalix.solitairehomestory.plugin.persistence.batchoperation.BatchOperation
import com.dordalix.solitairehomestory.plugin.persistence.batchoperation.BatchOperationListener
import com.dordalix.solitairehomestory.plugin.persistence.progressverification.ProgressVerification
import com.dordalix.solitairehomestory.plugin.remoteConfig.RemoteConfig
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.math.max

@CapacitorPlugin
class FirebasePersistencePlugin : Plugin(), KoinComponent {

    private val firebasePersistence: FirebasePersistence by inject()
    private val batchWriteHandler: BatchOperation by inject()
    private val remoteConfig: RemoteConfig by inject()
    private val progressVerification: ProgressVerification by inject()
    /**
     * Stays false until remote config answers, so early saves go straight to firebasePersistence
     * and no batch timer runs.
     */
    private var featureFlagBatchWriteEnabled: Boolean = false
    /**
     * Passed to startBatchWriting. Remote config can replace this default, but never with a value
     * below 5000.
     */
    private var timeInterval: Long = 10000L
    /**
     * Set once any restore attempt ends, whether it succeeded or failed, so batch writes cannot
     * begin before the restore.
     */
    private var isStoreRestored: Boolean = false
    /**
     * Only the first missing-user exception from restore is sent to Crashlytics. Later ones are
     * only rejected.
     */
    private var isOnRestoreErrorReported: Boolean = false
    /**
     * Shared by save and clear, so only the first missing-user failure from either method is
     * recorded.
     */
    private var isOnSaveErrorReported: Boolean = false

    companion object {

        //Request Params
        const val SAVE_DATA = "saveData"

        //Response Params
        const val RESPONSE = "response"

        //RemoteConfig
        const val FIRESTORE_BATCH_WRITE_ENABLED = "batchWriteEnabled"
        const val BATCH_WRITE_INTERVAL = "batchWriteInterval"
    }

    class NoFirebaseUserOnSave : Exception()

    class NoFirebaseUserOnRestore : Exception()

    /**
     * Set on the batch handler in load. Each partial batch the handler emits goes to
     * commitBatchUpdate.
     */
    private val batchOperationListener = object : BatchOperationListener {
        //Will be called on each batch write to invoke to plugin
        override fun onSaveInvoke(partialPlayerData: List<Map<String, Any>>) {
            firebasePersistence.commitBatchUpdate(partialPlayerData)
        }
    }

    override fun load() {
        super.load()
        batchWriteHandler.batchOperationListener = batchOperationListener
        // The listener is set first, so batching cannot start from the remote config result before
        // it is in place.
        applyRemoteConfigChanges()
    }

    @PluginMethod
    fun restore(call: PluginCall) {
        if (FirebaseAuth.getInstance().currentUser == null) {
            NoFirebaseUserOnRestore().also {
                if (!isOnRestoreErrorReported) {
                    isOnRestoreErrorReported = true
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
                call.reject(it::class.java.name)
                // Even a rejected restore marks the store restored, so batching is not blocked for
                // good.
                restoredAndStartBatchWrite()
            }
        } else {
            firebasePersistence.restoredData
                .thenAccept { response ->
                    if (response != null) {
                        call.resolve(JSObject.fromJSONObject(JSONObject(response)))
                    } else {
                        // A null result is resolved as an empty object, so the caller always gets
                        // an object.
                        call.resolve(JSObject.fromJSONObject(JSONObject()))
                    }
                    restoredAndStartBatchWrite()
                }
                .exceptionally { throwable ->
                    FirebaseCrashlytics.getInstance().recordException(throwable)
                    call.reject(throwable::class.java.name)
                    // A failed load also lets batching start, the same as a success.
                    restoredAndStartBatchWrite()
                    // Returning null makes the derived future complete normally once the failure
                    // is handled.
                    return@exceptionally null
                }
        }
    }

    @PluginMethod
    fun save(call: PluginCall) {
        if (FirebaseAuth.getInstance().currentUser == null) {
            NoFirebaseUserOnSave().also {
                if (!isOnSaveErrorReported) {
                    isOnSaveErrorReported = true
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
                call.reject(it::class.java.name)
            }
        } else {
            val returnObj = JSObject()
            // saveData must be present. The non-null assertion throws if it is missing.
            val saveDataCapJsObject: JSObject = call.getObject(SAVE_DATA)!!
            // Verification runs on every signed-in save, before the write path is chosen.
            progressVerification.verify(convertDataForFirebase(saveDataCapJsObject))
            // The flag is read on each call, so a late remote config result switches later saves
            // to batching.
            if (featureFlagBatchWriteEnabled) {
                batchWriteHandler.save(convertDataForFirebase(saveDataCapJsObject))
                    .thenAccept { response ->
                        returnObj.put(RESPONSE, response)
                        call.resolve(returnObj)
                    }
                    .exceptionally { throwable ->
                        FirebaseCrashlytics.getInstance().recordException(throwable)
                        call.reject(throwable::class.java.name)
                        return@exceptionally null
                    }
            } else {
                firebasePersistence.save(convertDataForFirebase(saveDataCapJsObject))
                    .thenAccept { response ->
                        returnObj.put(RESPONSE, response)
                        call.resolve(returnObj)
                    }
                    .exceptionally { throwable ->
                        FirebaseCrashlytics.getInstance().recordException(throwable)
                        call.reject(throwable::class.java.name)
                        return@exceptionally null
                    }
            }
        }
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        if (FirebaseAuth.getInstance().currentUser == null) {
            // Clear uses the save exception and its reporting flag.
            NoFirebaseUserOnSave().also {
                if (!isOnSaveErrorReported) {
                    isOnSaveErrorReported = true
                    FirebaseCrashlytics.getInstance().recordException(it)
                }
                call.reject(it::class.java.name)
            }
        } else {
            val returnObj = JSObject()
            val saveDataCapJsObject: JSObject = call.getObject(SAVE_DATA)!!
            firebasePersistence.clear(convertDataForFirebase(saveDataCapJsObject))
                .thenAccept { response ->
                    returnObj.put(RESPONSE, response)
                    call.resolve(returnObj)
                }
                .exceptionally { throwable ->
                    FirebaseCrashlytics.getInstance().recordException(throwable)
                    call.reject(throwable::class.java.name)
                    return@exceptionally null
                }
        }
    }

    /**
     * The data goes to a JSON string and back through Gson, which yields plain maps and lists.
     * Gson parses untyped numbers as Double, so {"coins":3} becomes coins=3.0.
     */
    private fun convertDataForFirebase(dataToTransform: JSObject): Map<String, Any> {
        val gson = Gson()
        val jsonString: String = JSONObject(dataToTransform.toString()).toString()
        return gson.fromJson(
            jsonString,
            object : TypeToken<Map<String, Any?>>() {}.type
        )
    }

    override fun handleOnPause() {
        super.handleOnPause()
        if (featureFlagBatchWriteEnabled) {
            // Pending changes are committed before the timer stops, so nothing gathered is left
            // unsent while paused.
            batchWriteHandler.commit()
            batchWriteHandler.stopBatchWriting()
        }
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // This only restarts the timer if batching is enabled and the restore has already
        // finished.
        startBatchWrites()
    }

    // Batch writes start only once the store is restored and the feature flag is enabled
    internal fun restoredAndStartBatchWrite() {
        isStoreRestored = true
        startBatchWrites()
    }

    private fun startBatchWrites() {
        // Both conditions must hold. If the flag arrives before the restore, the later
        // restoredAndStartBatchWrite call starts the timer. If the restore comes first, the remote
        // config callback starts it.
        if (featureFlagBatchWriteEnabled && isStoreRestored) {
            batchWriteHandler.startBatchWriting(timeInterval)
        }
    }

    private fun applyRemoteConfigChanges() {
        remoteConfig.getRemoteConfigValues().thenAccept { response ->
            response.forEach { entry ->
                when (entry.key) {
                    FIRESTORE_BATCH_WRITE_ENABLED -> {
                        // Keys not matched here are ignored.
                        featureFlagBatchWriteEnabled = entry.value.asBoolean()
                    }
                    BATCH_WRITE_INTERVAL -> {
                        // A lower limit of 5000: a configured 2000 becomes 5000, while 15000 is
                        // kept.
                        timeInterval = max(entry.value.asLong(), 5000L)
                    }
                }
            }
            // This runs after all entries are applied, so the timer uses the new interval.
            startBatchWrites()
        }.exceptionally {
            // On failure the defaults stay, so batching stays off and saves go direct.
            FirebaseCrashlytics.getInstance().recordException(it)
            null
        }
    }
}
