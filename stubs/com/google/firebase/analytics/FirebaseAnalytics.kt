// Stand-in for Google Analytics for Firebase: keeps and logs the events and user properties an
// analytics server would receive.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {

    /** One logged event: its name and a copy of its parameters (null when logged without). */
    class Event(val name: String, val params: Bundle?)

    private val loggedEvents = CopyOnWriteArrayList<Event>()
    private val properties = ConcurrentHashMap<String, String>()

    /** The events logged so far, oldest first. */
    val events: List<Event> get() = loggedEvents.toList()

    /** The user properties as last set; a property set to null is removed. */
    val userProperties: Map<String, String> get() = properties.toMap()

    fun logEvent(name: String, params: Bundle?) {
        /**
         * Events stay in memory and are only logged locally; the real SDK batches them for upload
         * and offers no way to read them back.
         */
        loggedEvents.add(Event(name, params?.let { Bundle(it) }))
        Log.i(TAG, "Logging event: name=$name, params=$params")
    }

    fun setUserProperty(name: String, value: String?) {
        if (value == null) properties.remove(name) else properties[name] = value
        Log.i(TAG, "Setting user property: $name=$value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics =
            FirebaseApp.getOrInitialize(context).component(FirebaseAnalytics::class.java) { FirebaseAnalytics() }
    }
}
