/*
 * Tests the persistence, batch write and retention jobs against the recorded Firestore documents,
 * Crashlytics exceptions, analytics events and Adjust events. Some tests start the whole app,
 * while others build SimpleRetentionCalculator or FirebaseBatchWriteHandler directly. That is why
 * tearDown closes the host only after start, and otherwise only stops Koin. Documents, the
 * signed-in player and the remote config file are global, so each is reset after every test.
 */
package com.dordalix.solitairehomestory

import android.content.Context
import com.adjust.sdk.Adjust
import com.dordalix.solitairehomestory.host.PageHost
import com.dordalix.solitairehomestory.plugin.adjust.AdjustRetentionEventTracker
import com.dordalix.solitairehomestory.plugin.adjust.AdjustRetentionEventTracker.AdjustGeneralEventToken
import com.dordalix.solitairehomestory.plugin.adjust.AdjustRetentionEventTracker.AdjustUniqueEventToken
import com.dordalix.solitairehomestory.plugin.analyticsEvent.impl.FirebaseAnalyticEventTracker
import com.dordalix.solitairehomestory.plugin.persistence.FirebasePersistencePlugin.NoFirebaseUserOnRestore
import com.dordalix.solitairehomestory.plugin.persistence.FirebasePersistencePlugin.NoFirebaseUserOnSave
import com.dordalix.solitairehomestory.plugin.persistence.batchoperation.BatchOperationListener
import com.dordalix.solitairehomestory.plugin.persistence.batchoperation.FirebaseBatchWriteHandler
import com.dordalix.solitairehomestory.plugin.persistence.scheduler.TimerScheduler
import com.dordalix.solitairehomestory.plugin.retention.UniqueReturnEvent
import com.dordalix.solitairehomestory.plugin.retention.impl.SimpleRetentionCalculator
import com.dordalix.solitairehomestory.plugin.retention.toFirebaseEventKey
import com.dordalix.solitairehomestory.service.storage.impl.SharedPreferenceStorage
import com.google.android.gms.games.PlayGames
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FirebaseDataJobsTest {
    private val host = PageHost()
    /**
     * Read on each use, so it is always the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Stored documents by path, read and written directly by the tests.
     */
    private val documents = FirebaseFirestore.documents
    /**
     * single() fails construction if more than one unique token exists.
     */
    private val unique = AdjustUniqueEventToken.entries.single().value
    private val firstReturn = UniqueReturnEvent.D1.toFirebaseEventKey()

    /** The stored document of the device's player's user (its uid is derived from the player id). */
    private val userDocument = "users/" + MessageDigest.getInstance("SHA-256")
        .digest("playgames:${PlayGames.PLAYER_ID}".toByteArray()).take(14).joinToString("") { "%02x".format(it) }

    @Before
    fun setUp() = documents.clear()

    @After
    fun tearDown() {
        // Koin is started with the application; the host stops it with the activity it started.
        if (started) host.close() else stopKoin()
        documents.clear()
        PlayGames.reset()
        System.clearProperty("remoteconfig.file")
    }

    /**
     * Set by start; tells tearDown whether there is a host to close.
     */
    private var started = false

    private fun start() {
        started = true
        host.start()
    }

    /**
     * The fields go under saveData; method also serves clear, which takes the same options.
     */
    private fun save(data: String, method: String = "save") =
        host.call("FirebasePersistencePlugin", method, JSONObject().put("saveData", JSONObject(data)))

    /**
     * Matches the type name anywhere in the exception's string form.
     */
    private fun crashes(type: String) = FirebaseCrashlytics.getInstance().recordedExceptions.filter { type in it.toString() }

    private fun analyticsEvents() = FirebaseAnalytics.getInstance(app).events.map { it.name }

    @Test
    fun `restore answers the stored document, save merges into it and clear too`() {
        // Stored before start, as an earlier session would leave it; restore must give exactly
        // these two fields.
        documents[userDocument] = mapOf("coins" to 10L, "stars" to 3L)
        start()

        val restored = host.call("FirebasePersistencePlugin", "restore").getJSONObject("data")
        assertEquals(10, restored.getInt("coins"))
        assertEquals(3, restored.getInt("stars"))
        assertEquals(2, restored.length())

        // Numbers from the page come back as doubles, while untouched fields keep their Long type,
        // so stars stays 3L after the merge.
        assertTrue(save("""{"coins": 20, "levelNumber": 2}""").getJSONObject("data").getBoolean("response"))
        assertEquals(mapOf("coins" to 20.0, "stars" to 3L, "levelNumber" to 2.0), documents[userDocument])
        // clear merges too: only coins changes.
        assertTrue(save("""{"coins": 0}""", "clear").getJSONObject("data").getBoolean("response"))
        assertEquals(mapOf("coins" to 0.0, "stars" to 3L, "levelNumber" to 2.0), documents[userDocument])
    }

    @Test
    fun `without a signed-in user restore, save and clear are rejected and each kind reported once`() {
        // With no player signed in, no user document path can be made.
        PlayGames.isPlayerSignedIn = false
        start()

        assertEquals(NoFirebaseUserOnRestore::class.java.name,
            host.call("FirebasePersistencePlugin", "restore").getJSONObject("error").getString("message"))
        // Two saves and a clear all fail the same way, yet the failure is reported once.
        listOf("save", "clear", "save").forEach {
            assertEquals(NoFirebaseUserOnSave::class.java.name, save("""{"coins": 1}""", it).getJSONObject("error").getString("message"))
        }
        assertEquals(1, crashes("NoFirebaseUserOnRestore").size)
        assertEquals(1, crashes("NoFirebaseUserOnSave").size)
        assertTrue(documents.isEmpty())
    }

    @Test
    fun `with batch writes from remote config saves are committed together each interval and on pause`() {
        // 1000 ms is raised to the 5000 ms floor.
        val config = File.createTempFile("remote-config", ".json").apply { deleteOnExit() }
        // Both values are JSON strings, read through the remoteconfig.file property set next.
        config.writeText("""{"batchWriteEnabled": "true", "batchWriteInterval": "1000"}""")
        System.setProperty("remoteconfig.file", config.path)
        start()
        // Nothing is stored yet, so restore gives empty data.
        assertEquals(0, host.call("FirebasePersistencePlugin", "restore").getJSONObject("data").length())
        val batchingStarted = System.currentTimeMillis()
        // The timer ticks once at its start, with nothing to commit; the saves come after that tick.
        Thread.sleep(500)

        assertTrue(save("""{"levelNumber": 1, "coins": 5}""").getJSONObject("data").getBoolean("response"))
        save("""{"stars": 2}""")
        // Saves answer success at once but stay buffered; nothing is written yet.
        assertNull(documents[userDocument])
        // Both saves arrive together at the next tick, merged into one document.
        val committed = host.waitFor(8_000) { documents[userDocument] }
        val waited = System.currentTimeMillis() - batchingStarted
        // At least 3000 ms pass, so the 1000 ms interval was not used as given.
        assertTrue("committed after $waited ms", waited >= 3_000)
        assertEquals(mapOf("levelNumber" to 1.0, "coins" to 5.0, "stars" to 2.0), committed)

        save("""{"coins": 7}""")
        // The newer save waits for the next tick, so stored coins is still 5.0.
        assertEquals(5.0, documents[userDocument]!!["coins"])
        // Pausing the activity commits the buffer at once, without a tick.
        host.pause()
        assertEquals(mapOf("levelNumber" to 1.0, "coins" to 7.0, "stars" to 2.0), documents[userDocument])
    }

    @Test
    fun `a save with a lower level than the last saved one is recorded to Crashlytics once`() {
        start()
        // Of the saves 5, 3 and 4, only one report is made, for 3 after 5.
        listOf(5, 3, 4).forEach { save("""{"levelNumber": $it}""") }

        val lost = crashes("Progress lost")
        assertEquals(1, lost.size)
        assertTrue(lost.single().message!!.startsWith("Progress lost on save. New level: 3, old level: 5."))
    }

    @Test
    fun `a start a day after the first tracks D1 and the first return once each`() {
        // Twenty-five hours lies in the first day's window, so this start sends D1 and the first
        // return.
        SharedPreferenceStorage(app).saveLocalDateTime("gameStartDateTime", LocalDateTime.now().minusHours(25))
        val adjustBefore = Adjust.events.size
        start()

        val tokens = Adjust.events.drop(adjustBefore).map { it.eventToken }
        // The first general token belongs to D1 and comes before the unique token.
        assertEquals(listOf(AdjustGeneralEventToken.entries[0].value, unique), tokens)
        assertEquals(1, analyticsEvents().count { it == firstReturn })
    }

    /** One start's retention, the first start that many minutes ago; gives the Adjust tokens and analytics events sent. */
    private fun retentionAfter(minutes: Long?, keepFlags: Boolean = false): Pair<List<String>, List<String>> {
        // Clearing the preferences file resets the sent flags and the first start, so each pass is
        // a fresh one unless keepFlags is set.
        val preferences = app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
        if (!keepFlags) preferences.edit().clear().commit()
        val storage = SharedPreferenceStorage(app)
        // With null, no first start is stored, and the calculator records now as the first start.
        minutes?.let { storage.saveLocalDateTime("gameStartDateTime", LocalDateTime.now().minusMinutes(it)) }
        val adjustBefore = Adjust.events.size
        val analyticsBefore = analyticsEvents().size
        // One retention pass runs directly, with no activity; its output is what it adds to the
        // event lists.
        SimpleRetentionCalculator(storage, AdjustRetentionEventTracker(), FirebaseAnalyticEventTracker(app)).processRetention()
        return Adjust.events.drop(adjustBefore).map { it.eventToken } to analyticsEvents().drop(analyticsBefore)
    }

    @Test
    fun `each retention window holds from its first hour to its last and the first return from 24 hours on`() {
        val (d1, d3, d7) = AdjustGeneralEventToken.entries.map { it.value }
        // Each window is probed a minute before each bound and at it: D1 holds from 24 h to just
        // under 49 h, D3 from 72 h to under 97 h, and D7 from 168 h to under 193 h.
        mapOf(
            24L * 60 - 1 to emptyList(), 24L * 60 to listOf(d1, unique),
            49L * 60 - 1 to listOf(d1, unique), 49L * 60 to listOf(unique),
            72L * 60 - 1 to listOf(unique), 72L * 60 to listOf(d3, unique),
            97L * 60 - 1 to listOf(d3, unique), 97L * 60 to listOf(unique),
            168L * 60 - 1 to listOf(unique), 168L * 60 to listOf(d7, unique),
            193L * 60 - 1 to listOf(d7, unique), 193L * 60 to listOf(unique),
        ).forEach { (minutes, tokens) ->
            val firstReturns = if (minutes >= 24 * 60) listOf(firstReturn) else emptyList()
            // Flags are cleared each time, so the first return comes whenever 24 hours have
            // passed.
            assertEquals("$minutes minutes", tokens to firstReturns, retentionAfter(minutes))
        }
    }

    @Test
    fun `the first start is stored and each retention event is sent once over later starts`() {
        val nothing = emptyList<String>() to emptyList<String>()
        // With no first start stored, nothing is sent.
        assertEquals(nothing, retentionAfter(null))
        val firstStart = SharedPreferenceStorage(app).getLocalDateTime("gameStartDateTime", false)
        assertTrue(firstStart.isAfter(LocalDateTime.now().minusMinutes(1)))

        val (d1, d3, d7) = AdjustGeneralEventToken.entries.map { it.value }
        assertEquals(listOf(d1, unique) to listOf(firstReturn), retentionAfter(25L * 60))
        // With flags kept, a pass at 26 h sends nothing, since D1 and the first return went out
        // already.
        assertEquals(nothing, retentionAfter(26L * 60, keepFlags = true))
        // At 73 h only D3 goes out; the first return is not repeated.
        assertEquals(listOf(d3) to emptyList<String>(), retentionAfter(73L * 60, keepFlags = true))
        assertEquals(listOf(d7) to emptyList<String>(), retentionAfter(170L * 60, keepFlags = true))
        assertEquals(nothing, retentionAfter(171L * 60, keepFlags = true))
    }

    @Test
    fun `the batch handler hands each commit all buffered saves once, at the timer's ticks, until stopped`() {
        // The test reads this list while the timer's callbacks add to it.
        val handed = CopyOnWriteArrayList<List<Map<String, Any>>>()
        val handler = FirebaseBatchWriteHandler(TimerScheduler())
        handler.batchOperationListener = object : BatchOperationListener {
            override fun onSaveInvoke(partialPlayerData: List<Map<String, Any>>) {
                // toList records a copy, so later changes to the handed list do not alter it.
                handed.add(partialPlayerData.toList())
            }
        }
        // A commit with nothing buffered hands nothing over.
        handler.commit()
        assertTrue(handed.isEmpty())
        // get blocks until the save is buffered, giving true.
        assertTrue(handler.save(mapOf("a" to 1.0)).get())
        handler.save(mapOf("b" to 2.0))
        handler.commit()
        // A second commit right after the first finds the buffer empty.
        handler.commit()
        assertEquals(listOf(listOf(mapOf("a" to 1.0), mapOf("b" to 2.0))), handed)

        try {
            // The first tick comes at once, then one each interval.
            handler.save(mapOf("c" to 3.0))
            // With a 60-second interval, only the immediate tick can hand c over within the wait.
            handler.startBatchWriting(60_000)
            host.waitFor(2_000) { handed.size.takeIf { it == 2 } }
            // Restarting with 50 ms makes d go out within the wait, as the third handover.
            handler.startBatchWriting(50)
            handler.save(mapOf("d" to 4.0))
            host.waitFor(2_000) { handed.size.takeIf { it == 3 } }
            assertEquals(listOf(listOf(mapOf("c" to 3.0)), listOf(mapOf("d" to 4.0))), handed.drop(1))
        } finally {
            // Stopped in finally, so a failed check leaves no timer running.
            handler.stopBatchWriting()
        }
        // After stop, a buffered save is not handed over within 200 ms, so the count stays at 3.
        handler.save(mapOf("e" to 5.0))
        Thread.sleep(200)
        assertEquals(3, handed.size)
    }
}
