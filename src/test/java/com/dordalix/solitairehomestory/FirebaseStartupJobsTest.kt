/*
 * Runs the app under Robolectric and checks its startup work through the page bridge: Firebase
 * Performance traces, analytics events, remote config values, stored dates and the startup
 * counter. Most tests call start() first, which keeps the started PageHost in host. Tests that
 * only build storage objects never start it, so tearDown stops Koin itself instead. Each host.call
 * names a plugin, a method and JSON options, and answers a JSON object holding success and either
 * data or error.
 */
package com.dordalix.solitairehomestory

import android.app.ActivityManager
import android.os.Bundle
import com.dordalix.solitairehomestory.di.Modules
import com.dordalix.solitairehomestory.host.PageHost
import com.dordalix.solitairehomestory.plugin.analyticsEvent.toBundle
import com.dordalix.solitairehomestory.service.startup.impl.SyncStorageStartupCounter
import com.dordalix.solitairehomestory.service.storage.impl.SharedPreferenceStorage
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.perf.FirebasePerformance
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class FirebaseStartupJobsTest {
    /**
     * Gives each test its own folder, which JUnit deletes afterwards; the remote config test
     * writes the server's answer there.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Set only by start(); tearDown checks isInitialized to choose between closing the host and
     * stopping Koin directly.
     */
    private lateinit var host: PageHost
    /**
     * A getter, so each use reads the current test's application instead of holding one across
     * tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start() {
        host = PageHost().start()
    }

    @After
    fun tearDown() {
        // The application starts Koin in every test, also in those that start no activity.
        if (::host.isInitialized) host.close() else stopKoin()
        // Cleared after every test, so a file named by one test never feeds the remote config of
        // the next.
        System.clearProperty("remoteconfig.file")
    }

    /**
     * Turns an answer into a map so that all keys and values are compared at once; a missing or
     * extra key fails the equality.
     */
    private fun JSONObject.toMap(): Map<String, Any> = keys().asSequence().associateWith { get(it) }

    @Test
    fun `startup traces start with the activity and stop as each step finishes`() {
        start()
        // Keyed by trace name; comparing the key set proves that exactly these six traces exist.
        val traces = FirebasePerformance.getInstance().traces.associateBy { it.name }
        assertEquals(
            setOf(
                "WebViewStarted", "LoadingScreenVisible", "LoadingFinished",
                "RemoteConfigFinished", "AuthenticationFinished", "PersistenceRestoreFinished"
            ),
            traces.keys
        )
        // All six are running as soon as the activity has started, before any step reports back.
        assertTrue(traces.values.all { it.isStarted })
        val finishedAlone = listOf("RemoteConfigFinished", "AuthenticationFinished", "PersistenceRestoreFinished")
        // These three stop on their own when their steps finish. takeIf turns false into null,
        // which waitFor treats as not done yet, so it keeps checking.
        assertNotNull(host.waitFor { finishedAlone.all { traces.getValue(it).isStopped }.takeIf { it } })

        // The other three are stopped only by the page: each plugin method stops exactly its own
        // trace, which is still running before the call and stopped after it.
        listOf(
            "traceWebViewStarted" to "WebViewStarted",
            "traceLoadingScreenVisible" to "LoadingScreenVisible",
            "traceLoadingFinished" to "LoadingFinished"
        ).forEach { (method, trace) ->
            assertFalse(trace, traces.getValue(trace).isStopped)
            assertTrue(host.call("StartupAnalyticsPlugin", method).getBoolean("success"))
            assertTrue(trace, traces.getValue(trace).isStopped)
        }

        // Worked numbers: 3_221_225_472 / 1_048_576 is 3072 MB. Available memory is 1024 MB plus
        // 1_048_575 bytes, one byte short of 1025 MB, so the answer 1024 shows that the division
        // rounds down.
        val memory = ActivityManager.MemoryInfo().apply {
            totalMem = 3_221_225_472L
            availMem = 1_073_741_824L + 1_048_575L
        }
        // Set on the activity's ActivityManager shadow before the call, so the plugin reads these
        // values.
        shadowOf(host.activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        val answer = host.call("StartupAnalyticsPlugin", "getMemoryInfo").getJSONObject("data")
        assertEquals(3072, answer.getInt("totalMB"))
        assertEquals(1024, answer.getInt("availableMB"))
    }

    @Test
    fun `logEvent logs the event with its params as a Bundle, or by name alone, and rejects one without eventName or with unreadable params`() {
        start()
        val analytics = FirebaseAnalytics.getInstance(app)
        val params = JSONObject(
            """{"level": 3, "time": 12.5, "perfect": true, "mode": "classic", "stats": {"moves": 80},
               "cards": [1, 2, 3], "tags": ["a", "b"]}"""
        )
        // The params mix numbers, a boolean, a string, a nested object and two arrays, one of each
        // kind the Bundle conversion must type.
        val logged = host.call("AnalyticEventTrackerPlugin", "logEvent", JSONObject().put("eventName", "level_won").put("params", params))
        assertTrue(logged.getBoolean("success"))
        val event = analytics.events.single { it.name == "level_won" }
        val bundle = event.params!!
        // Scalars keep their JSON types in the bundle: 3 stays an Int and 12.5 a Double.
        @Suppress("DEPRECATION")
        assertEquals(listOf(3, 12.5, true, "classic"), listOf("level", "time", "perfect", "mode").map { bundle.get(it) })
        assertEquals(80, bundle.getBundle("stats")!!.getInt("moves"))
        assertArrayEquals(intArrayOf(1, 2, 3), bundle.getIntArray("cards"))
        assertArrayEquals(arrayOf("a", "b"), bundle.getStringArray("tags"))
        assertTrue(host.call("AnalyticEventTrackerPlugin", "logEvent", JSONObject().put("eventName", "level_start")).getBoolean("success"))
        // Without params the event is logged with a null Bundle, not an empty one.
        assertEquals(null, analytics.events.single { it.name == "level_start" }.params)

        val crashlytics = FirebaseCrashlytics.getInstance()
        // Taken before the two failing calls, to show at the end that neither of them logged an
        // event.
        val eventCount = analytics.events.size
        val unnamed = host.call("AnalyticEventTrackerPlugin", "logEvent", JSONObject().put("params", JSONObject().put("level", 3)))
        assertFalse(unnamed.getBoolean("success"))
        // The rejection message ends with the exception's class name, and that same exception is
        // recorded to Crashlytics.
        assertTrue(unnamed.getJSONObject("error").getString("message").endsWith("AnalyticEventTrackerMissingEventName"))
        assertEquals("AnalyticEventTrackerMissingEventName", crashlytics.recordedExceptions.last().javaClass.simpleName)

        // An array typed by its first element fails on a later element of another kind.
        val unreadable = host.call(
            "AnalyticEventTrackerPlugin", "logEvent",
            JSONObject().put("eventName", "bad").put("params", JSONObject("""{"cards": [1, "x"]}"""))
        )
        assertFalse(unreadable.getBoolean("success"))
        // The error sent to the page carries the same message as the exception recorded to
        // Crashlytics.
        assertEquals(crashlytics.recordedExceptions.last().message, unreadable.getJSONObject("error").getString("message"))
        assertEquals(eventCount, analytics.events.size)
    }

    @Test
    fun `remote config answers the fetched values over the defaults and dev mode fetches again at the next start`() {
        val server = temp.newFile("remote-config.json")
        server.writeText("""{"dailyBonus": 50, "batchWriteInterval": 6000}""")
        // The fetch reads its values from the file this property names, so the property must be
        // set before start().
        System.setProperty("remoteconfig.file", server.path)
        start()

        val values = host.call("RemoteConfigPlugin", "getRemoteConfigValues").getJSONObject("data").toMap()
        // Fetched keys win over defaults: dailyBonus and batchWriteInterval come from the file,
        // batchWriteEnabled keeps its default, and every value is answered as a string.
        assertEquals(mapOf("batchWriteEnabled" to "false", "batchWriteInterval" to "6000", "dailyBonus" to "50"), values)
        val userProperties = FirebaseAnalytics.getInstance(app).userProperties
        val customKeys = FirebaseCrashlytics.getInstance().customKeys
        // Each value is also set, under the same key, as an analytics user property and a
        // Crashlytics custom key.
        values.forEach { (key, value) ->
            assertEquals(key, value, userProperties[key])
            assertEquals(key, value, customKeys[key])
        }
        assertEquals(
            FirebaseInstallations.getInstance().getToken(false).result.token,
            host.call("RemoteConfigPlugin", "getInstallationID").getJSONObject("data").getString("installationID")
        )

        val isDevMode = { host.call("RemoteConfigPlugin", "isDevMode").getJSONObject("data").getBoolean("isDevMode") }
        assertFalse(isDevMode())
        host.call("RemoteConfigPlugin", "toggleDevMode")
        assertTrue(isDevMode())

        // The next start, within the hour the last fetch is kept, asks the server again in dev mode.
        server.writeText("""{"dailyBonus": 75}""")
        // Closing ends the first host, and Modules.initDI builds the dependency graph again before
        // the second start.
        host.close()
        Modules.initDI(app)
        start()
        val next = host.call("RemoteConfigPlugin", "getRemoteConfigValues").getJSONObject("data")
        // 75 shows the server was asked again. batchWriteInterval falls back to 10000 because the
        // new file no longer sets it.
        assertEquals("75", next.getString("dailyBonus"))
        assertEquals("10000", next.getString("batchWriteInterval"))
    }

    @Test
    fun `toBundle types longs, arrays by their first element, objects in arrays and skips empty arrays`() {
        // toBundle is called directly, without starting a host.
        val bundle = JSONObject(
            """{"big": 10000000000, "ratios": [0.5, 2], "flags": [true, false], "ids": [10000000000, 1],
               "mixed": ["a", 1], "items": [{"id": 7}], "empty": [], "none": null}"""
        ).toBundle()

        // A number too large for an Int is stored as a Long.
        assertEquals(10_000_000_000L, bundle.getLong("big"))
        // The first element, 0.5, makes this a double array, so the later 2 becomes 2.0.
        assertArrayEquals(doubleArrayOf(0.5, 2.0), bundle.getDoubleArray("ratios"), 0.0)
        assertArrayEquals(booleanArrayOf(true, false), bundle.getBooleanArray("flags"))
        // The first id is beyond Int range, so the whole array becomes a long array and 1 becomes
        // 1L.
        assertArrayEquals(longArrayOf(10_000_000_000L, 1L), bundle.getLongArray("ids"))
        // A string first makes a string array, and the later 1 becomes "1"; with a number first,
        // as in [1, "x"] above, the conversion fails instead.
        assertArrayEquals(arrayOf("a", "1"), bundle.getStringArray("mixed"))
        @Suppress("DEPRECATION")
        val items = bundle.getParcelableArray("items")!!
        assertEquals(7, (items.single() as Bundle).getInt("id"))
        // An empty array has no first element to type it by, so its key is left out.
        assertFalse(bundle.containsKey("empty"))
        // A JSON null is stored as the string "null".
        assertEquals("null", bundle.getString("none"))
    }

    @Test
    fun `dates are stored to the second and a missing one starts at now, or at the earliest date, and is kept`() {
        val storage = SharedPreferenceStorage(app)
        storage.saveLocalDateTime("played", LocalDateTime.of(2024, 5, 17, 9, 30, 15, 987_000_000))
        // Fractions of a second are dropped on save: 09:30:15.987 comes back as 09:30:15.
        assertEquals(LocalDateTime.of(2024, 5, 17, 9, 30, 15), storage.getLocalDateTime("played", true))

        // Truncated to the second, so it compares with a stored time that has no fraction.
        val before = LocalDateTime.now().withNano(0)
        val installed = storage.getLocalDateTime("installed", true)
        assertTrue(installed >= before && installed <= LocalDateTime.now() && installed.nano == 0)
        // The stored text uses the pattern yyyy-MM-dd HH:mm:ss, which is why fractions of a second
        // are lost.
        assertEquals(installed.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), storage.getString("installed"))
        // A second storage object over the same preferences reads the same value, so the value was
        // saved and not only returned.
        assertEquals(installed, SharedPreferenceStorage(app).getLocalDateTime("installed", true))
        // With false, a missing date answers LocalDateTime.MIN, and a repeated read answers the
        // same.
        assertEquals(LocalDateTime.MIN, storage.getLocalDateTime("never", false))
        assertEquals(LocalDateTime.MIN, storage.getLocalDateTime("never", false))
    }

    @Test
    fun `each start is counted and only the first start is the first`() {
        start()
        // A separate counter over the same preferences sees the one start that the host just made.
        val counter = SyncStorageStartupCounter(SharedPreferenceStorage(app))
        assertEquals(1, counter.getStartupCount())
        assertTrue(counter.isFirstStartup())

        // isFirstStartup is true at a count of 1 and false at 2.
        counter.incrementStartupCount()
        assertEquals(2, counter.getStartupCount())
        assertFalse(counter.isFirstStartup())
    }
}
