// Stand-in for Firebase Remote Config: in-app defaults from the app's XML, values fetched from a
// server (a JSON object file named by the system property remoteconfig.file; without it the
// server holds no values) and activated over them.
package com.google.firebase.remoteconfig

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.File

class FirebaseRemoteConfig private constructor(private val context: Context) {

    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var defaults: Map<String, String> = emptyMap()
    private var active: Map<String, String> = emptyMap()
    private var fetched: Map<String, String>? = null
    private var fetchedAtMillis = 0L
    private var fetchedIsActive = false

    @Synchronized
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    @Synchronized
    fun setDefaultsAsync(resourceId: Int): Task<Void?> =
        try {
            defaults = readDefaults(resourceId)
            Tasks.forResult(null)
        } catch (e: Exception) {
            Log.e(TAG, "Encountered an error while parsing the defaults XML file.", e)
            Tasks.forException(e)
        }

    /**
     * Asks the server unless the last fetch is younger than the minimum fetch interval, then
     * activates what was fetched if it is not active yet; the result tells whether it was.
     */
    @Synchronized
    fun fetchAndActivate(): Task<Boolean> {
        val now = System.currentTimeMillis()
        if (fetched == null || now - fetchedAtMillis >= settings.minimumFetchIntervalInSeconds * 1000) {
            try {
                // The real service fetches over the network and keeps fetched and active values on
                // disk across restarts; here they are read from the file named by
                // remoteconfig.file and live only in memory.
                fetched = readServerValues()
            } catch (e: Exception) {
                Log.e(TAG, "Fetch failed", e)
                return Tasks.forException(e)
            }
            fetchedAtMillis = now
            fetchedIsActive = false
        }
        if (fetchedIsActive) return Tasks.forResult(false)
        active = fetched!!
        fetchedIsActive = true
        return Tasks.forResult(true)
    }

    /** Every key with its active value, or its default where none is active. */
    val all: Map<String, FirebaseRemoteConfigValue>
        @Synchronized get() = (defaults + active).mapValues { RemoteConfigValue(it.value) }

    private fun readDefaults(resourceId: Int): Map<String, String> {
        val values = mutableMapOf<String, String>()
        context.resources.getXml(resourceId).use { parser ->
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> tag = parser.name
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "entry") {
                            if (key != null && value != null) {
                                values[key] = value
                            } else {
                                Log.w(TAG, "An entry in the defaults XML has an invalid key and/or value tag.")
                            }
                            key = null
                            value = null
                        }
                        tag = null
                    }
                    XmlPullParser.TEXT -> if (!parser.isWhitespace) {
                        when (tag) {
                            "key" -> key = parser.text
                            "value" -> value = parser.text
                            else -> Log.w(TAG, "Encountered an unexpected tag while parsing the defaults XML.")
                        }
                    }
                }
                event = parser.next()
            }
        }
        return values
    }

    private fun readServerValues(): Map<String, String> {
        val path = System.getProperty(SERVER_FILE_PROPERTY) ?: return emptyMap()
        val json = JSONObject(File(path).readText())
        return json.keys().asSequence().associateWith { json.get(it).toString() }
    }

    companion object {
        private const val TAG = "FirebaseRemoteConfig"

        /** Names the JSON object file whose entries are the values the server holds. */
        const val SERVER_FILE_PROPERTY = "remoteconfig.file"

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val app = FirebaseApp.getInstance()
            return app.component(FirebaseRemoteConfig::class.java) { FirebaseRemoteConfig(app.applicationContext) }
        }
    }
}
