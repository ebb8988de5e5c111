/*
 * Checks the game state writer plugin and the update snackbar under Robolectric: the cheat flag,
 * exporting state for a mail attachment, importing a picked JSON file, and the restart action for
 * a downloaded update. The host is created lazily through started. A test that never reads host,
 * such as the file writing one, creates none, and tearDown then stops Koin itself. PlayUpdateStore
 * keeps offered updates, so tearDown resets it after every test. Helpers at the end start an
 * import, drain the started activities and walk the view tree.
 */
package com.dordalix.solitairehomestory

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dordalix.solitairehomestory.host.PageHost
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.CheatStatusReader
import com.dordalix.solitairehomestory.service.filemanager.FileWritingManager
import com.google.android.play.core.appupdate.PlayUpdateStore
import com.google.android.play.core.install.model.InstallStatus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameStateJobsTest {
    /**
     * Kept as its own Lazy so that tearDown can ask isInitialized; the first read of host creates
     * the PageHost.
     */
    private val started = lazy { PageHost() }
    private val host by started
    private val plugin = "GameStateWriterPlugin"

    @After
    fun tearDown() {
        if (started.isInitialized()) host.close() else stopKoin()
        PlayUpdateStore.reset()
    }

    @Test
    fun `the cheat flag that the ad revenue tracker reads is set and cleared, and a call without a boolean keeps it`() {
        host.start()
        // Taken from Koin; it reads the flag the plugin sets.
        val cheats = GlobalContext.get().get<CheatStatusReader>()
        fun cheat(options: JSONObject) = host.call(plugin, "cheatMenuStatusChange", options).getBoolean("success")

        assertTrue(cheat(JSONObject().put("cheatCode", true)))
        assertTrue(cheats.getCheatsEnabled())
        // Options without cheatCode still succeed and leave the flag as it was, true.
        assertTrue(cheat(JSONObject()))
        assertTrue(cheats.getCheatsEnabled())
        assertTrue(cheat(JSONObject().put("cheatCode", false)))
        assertFalse(cheats.getCheatsEnabled())
    }

    @Test
    fun `exporting writes the state and offers it as a mail attachment, and without data it is rejected with a toast`() {
        host.start()
        val state = """{"levelNumber":3,"coins":120}"""

        // data holds the state as a JSON string, which is written to the file unchanged.
        val answer = host.call(plugin, "exportGameState", JSONObject().put("data", state))

        assertTrue(answer.getBoolean("success"))
        // The file goes into the app's external Documents folder under the fixed name
        // UserGameState.json.
        val file = File(host.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "UserGameState.json")
        assertEquals(state, file.readText())
        // startedActivities drains every started activity, so single fails unless exactly one
        // chooser was started.
        val chooser = startedActivities().single { it.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("message/rfc822", share.type)
        assertEquals("Current game state", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Please add your message here!!", share.getStringExtra(Intent.EXTRA_TEXT))
        // Read permission on the content URI lets the chosen mail app open the attachment.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // A content URI, not a file one; reading it through the content resolver gives back
        // exactly the exported text.
        assertEquals("content", uri.scheme)
        assertEquals(state, host.activity.contentResolver.openInputStream(uri)!!.reader().readText())

        // Without a data option the call fails and a toast tells the user. The toast appears
        // later, hence waitFor.
        assertFalse(host.call(plugin, "exportGameState").getBoolean("success"))
        assertEquals("Player state cannot be empty", host.waitFor { ShadowToast.getTextOfLatestToast() })
    }

    @Test
    fun `importing opens the picker and answers with the picked file's JSON object`() {
        host.start()

        // pick() sends the import without waiting for an answer, which arrives only after the
        // picker returns.
        val (callbackId, picker) = pick()

        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("application/json", picker.type)
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        val state = JSONObject().put("levelNumber", 3).put("coins", 120)
        // Delivering the picker's result to the activity completes the pending call.
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tempFile(state.toString())))
        val answer = host.answer(callbackId)!!
        // The picked object is nested under data, inside the answer's own data field.
        assertEquals(state.toString(), answer.getJSONObject("data").getJSONObject("data").toString())
    }

    @Test
    fun `a cancelled pick, a pick without a file, a file that cannot be opened and one that is no JSON object are rejected`() {
        host.start()
        // Each result is paired with the reason its error must contain: cancelled, no URI, a file
        // that does not exist, and a JSON array where an object is required.
        val results = listOf(
            Activity.RESULT_CANCELED to Intent().setData(tempFile("{}")),
            Activity.RESULT_OK to Intent(),
            Activity.RESULT_OK to Intent().setData(Uri.fromFile(File("no-such-state.json"))),
            Activity.RESULT_OK to Intent().setData(tempFile("[1, 2]"))
        )
        val reasons = listOf("FilePickerInvalidFileOrUserCancelled", "FilePickerURIDataNotFound", "FileNotFoundException", "JSONException")

        // A fresh import for each case, so each result answers its own callback.
        results.zip(reasons).forEach { (result, reason) ->
            val (callbackId, picker) = pick()
            shadowOf(host.activity).receiveResult(picker, result.first, result.second)
            val answer = host.answer(callbackId)!!
            assertFalse(reason, answer.getBoolean("success"))
            assertTrue(answer.toString(), answer.getJSONObject("error").getString("message").contains(reason))
        }
    }

    @Test
    fun `a downloaded update shows the restart snackbar, again on resume, whose action installs the update`() {
        // Offered before start, so the update check at launch finds a newer version code.
        PlayUpdateStore.offerUpdate(BuildConfig.VERSION_CODE + 1)
        host.start()
        val resources = host.activity.resources
        fun bars() = views(host.activity.window.decorView)
            .count { it is TextView && it.text == resources.getText(R.string.message_update_downloaded) }

        // waitFor retries until exactly one bar with the downloaded message is in the view tree.
        assertEquals("update snackbar", 1, host.waitFor { bars().takeIf { it == 1 } })
        host.pause()
        host.resume()
        // A count of 2 means the earlier bar is still attached when resume shows a new one.
        assertEquals("shown again on resume", 2, host.waitFor { bars().takeIf { it == 2 } })
        val action = findView<Button> { it.text == resources.getText(R.string.title_restart) }!!
        // The action text takes the snackbar_action_button_color resource.
        assertEquals(resources.getColor(R.color.snackbar_action_button_color, null), action.currentTextColor)

        action.performClick()

        // Tapping restart completes the install, which the store then reports as INSTALLED.
        assertEquals(InstallStatus.INSTALLED, host.waitFor { PlayUpdateStore.installStatus.takeIf { it == InstallStatus.INSTALLED } })
        // Only the tapped bar is dismissed, so one of the two remains.
        assertEquals("the tapped bar is dismissed", 1, bars())
    }

    @Test
    fun `writing a file replaces an earlier file of that name`() {
        val manager = FileWritingManager(RuntimeEnvironment.getApplication())

        // The longer first content shows the file is replaced: leftover characters would otherwise
        // follow "new".
        manager.writeFile("a longer earlier state", "state.json")
        val file = manager.writeFile("new", "state.json")

        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), file.parentFile)
        assertEquals("new", file.readText())
    }

    /** Asks for an import and gives its callback id and the picker intent it started. */
    private fun pick(): Pair<String, Intent> {
        val callbackId = host.send(plugin, "importGameState")
        // nextStartedActivityForResult stays null until the plugin has launched the picker, so
        // waitFor retries until it appears.
        val picker = host.waitFor { shadowOf(host.activity).nextStartedActivityForResult }!!.intent
        return callbackId to picker
    }

    /**
     * Each nextStartedActivity call removes one intent; the sequence stops at the first null and
     * leaves the queue empty.
     */
    private fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

    /**
     * deleteOnExit removes the file when the JVM exits.
     */
    private fun tempFile(text: String): Uri =
        Uri.fromFile(File.createTempFile("picked", ".json").apply { deleteOnExit(); writeText(text) })

    /**
     * Searches the whole window, each parent before its children, and returns the first view of
     * type T that matches.
     */
    private inline fun <reified T : View> findView(match: (T) -> Boolean): T? =
        views(host.activity.window.decorView).filterIsInstance<T>().firstOrNull(match)

    /**
     * Returns the view, then every descendant recursively in child order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
