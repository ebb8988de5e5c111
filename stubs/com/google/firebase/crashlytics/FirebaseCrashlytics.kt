// Stand-in for Firebase Crashlytics: keeps and logs what a crash server would receive (recorded
// exceptions and custom keys).
package com.google.firebase.crashlytics

import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseCrashlytics private constructor() {

    private val exceptions = CopyOnWriteArrayList<Throwable>()
    private val keys = ConcurrentHashMap<String, Any>()

    /** The non-fatal exceptions recorded so far, oldest first. */
    val recordedExceptions: List<Throwable> get() = exceptions.toList()

    /** The custom keys as last set. */
    val customKeys: Map<String, Any> get() = keys.toMap()

    @Volatile
    var isCrashlyticsCollectionEnabled: Boolean = true
        private set

    fun recordException(throwable: Throwable) {
        // Exceptions are kept in memory whatever the collection flag says; the real SDK writes
        // them to disk and uploads them when collection is enabled.
        exceptions.add(throwable)
        Log.w(TAG, "Recorded non-fatal exception", throwable)
    }

    fun setCustomKey(key: String, value: String) = putKey(key, value)

    fun setCustomKey(key: String, value: Int) = putKey(key, value)

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCrashlyticsCollectionEnabled = enabled
        Log.i(TAG, "Crashlytics collection enabled: $enabled")
    }

    private fun putKey(key: String, value: Any) {
        keys[key] = value
        Log.d(TAG, "Custom key $key = $value")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics =
            FirebaseApp.getInstance().component(FirebaseCrashlytics::class.java) { FirebaseCrashlytics() }
    }
}

class KeyValueBuilder(private val crashlytics: FirebaseCrashlytics) {
    fun key(key: String, value: Int) = crashlytics.setCustomKey(key, value)
}

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()

fun FirebaseCrashlytics.setCustomKeys(init: KeyValueBuilder.() -> Unit) {
    KeyValueBuilder(this).init()
}
