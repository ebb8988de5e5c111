/*
 * Replays a scripted session against the real app: the one test method starts MainActivity through
 * PageHost, then reads the calls file line by line. Each line either plays the user or the
 * platform (pause, tap, pick, focus, load errors) or goes to the bridge as the page would send it.
 * After each line the main looper runs, and only what changed since the previous print is printed.
 * The values printed, toasts and screen carry that state from one step to the next, and close at
 * the end stops the activity and Koin.
 */
package com.dordalix.solitairehomestory.host

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import com.dordalix.solitairehomestory.plugin.retention.impl.SimpleRetentionCalculator
import com.dordalix.solitairehomestory.service.storage.impl.SharedPreferenceStorage
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDateTime

/**
 * The start command: starts the app under Robolectric and plays the web page with the calls in
 * the file named by -Dcalls, one JSON object a line: {"pluginId", "methodName", "options"}, any
 * other page message such as {"type": "js.error", "error": {...}}, or what the user does:
 * {"host": "pause"}, {"host": "resume"}, {"host": "wait", "ms": N}, {"host": "tap", "text": T},
 * {"host": "pick", "file": F} (or without "file": cancel), {"host": "focus"}, or a failed page
 * request {"host": "loadError", "url": U, "code": C, "description": D}. Prints all that the bridge sends to the
 * page, and what the user sees: toasts, activities opened, the texts on the screen and in dialogs.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        // The app was first started this many hours ago on this device (retention counts from it).
        System.getProperty("firstStart.hoursAgo")?.let {
            // Stored before the activity starts, so code reading this key during startup sees it;
            // firstStart.hoursAgo=25 stores now minus 25 hours.
            SharedPreferenceStorage(RuntimeEnvironment.getApplication()).saveLocalDateTime(
                SimpleRetentionCalculator.KEY_INSTALLATION_DATETIME, LocalDateTime.now().minusHours(it.toLong())
            )
        }
        // The device reports the memory of the machine the host runs on, as a device reports its own.
        File("/proc/meminfo").readLines().associate {
            // A line such as "MemTotal:  16318412 kB" becomes MemTotal to 16318412 * 1024: the
            // name before the colon and the first word after it, turned from kB into bytes.
            it.substringBefore(':') to it.substringAfter(':').trim().substringBefore(' ').toLong() * 1024
        }.let { meminfo ->
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)).setMemoryInfo(
                ActivityManager.MemoryInfo().apply {
                    totalMem = meminfo.getValue("MemTotal")
                    availMem = meminfo.getValue("MemAvailable")
                }
            )
        }
        val host = PageHost().start()
        var printed = 0
        var toasts = 0
        var screen = emptyList<String>()
        // Prints what is new since its last call and updates the three values above;
        // nextStartedActivity is drained until it gives null, so each started activity is printed
        // once, with its extras.
        val show = {
            host.received().drop(printed).forEach { println("page <- $it") }
            printed = host.received().size
            ShadowToast.shownToastCount().let { count ->
                if (count > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
                // Only a rise in the toast count prints anything, and then only the latest text,
                // so two toasts between steps show as one.
                toasts = count
            }
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .forEach { println("opens: $it ${it.extras?.keySet()?.associateWith { key -> it.extras?.get(key) } ?: ""}") }
            val bars = host.activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.systemBars()
            val splash = host.activity.findViewById<View>(com.getcapacitor.android.R.id.splash_screen_image_view)
            (windows(host).flatMap { texts(it) } + "system bars ${if (bars == 0) "hidden" else "shown"}" +
                "splash ${if (splash.visibility == View.VISIBLE) "shown" else "gone"}")
                .takeIf { it != screen }?.let {
                // The summary lists the visible texts of the activity and the shown dialogs,
                // whether any system bar type is requested visible, and whether the splash image
                // is visible; it prints only when it differs from the last.
                println("screen: $it")
                screen = it
            }
        }
        println("host: ${host.activity.javaClass.simpleName} resumed")
        show()
        // Blank lines are skipped; any other line that is not a JSON object makes JSONObject
        // throw, which ends the run.
        calls.readLines().filter { it.isNotBlank() }.forEach { line ->
            val message = JSONObject(line)
            println("page -> $line")
            // Lines without a "host" key fall to the else branch, where pluginId decides between a
            // plugin call and a raw page message.
            when (message.optString("host")) {
                "pause" -> host.pause()
                "resume" -> host.resume()
                "wait" -> host.waitFor(message.getLong("ms")) { null }
                // The user taps the button or text shown on the screen or in a dialog.
                "tap" -> windows(host).firstNotNullOf { find(it, message.getString("text")) }.performClick()
                // The window gets the focus back, e.g. after the notification shade was pulled down.
                "focus" -> host.controller.windowFocusChanged(true)
                // One of the page's requests fails in the WebView.
                "loadError" -> host.activity.bridge.webView.let { webView ->
                    shadowOf(webView).webViewClient.onReceivedError(
                        webView, PageRequest(Uri.parse(message.getString("url"))),
                        PageError(message.getInt("code"), message.getString("description"))
                    )
                }
                // The user picks a file in the activity started for a result, or cancels without "file";
                // without such an activity, the answer goes to the last screen opened through an intent sender.
                "pick" -> shadowOf(host.activity).let { activity ->
                    val file = message.optString("file")
                    // Without a file value the pick is a cancel with no data; with one, RESULT_OK
                    // carries a file Uri of that path.
                    val resultCode = if (file.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK
                    val data = if (file.isEmpty()) null else Intent().setData(Uri.fromFile(File(file)))
                    // A pending activity started for a result is answered first; only when there
                    // is none does the result go to the last intent sender request's code.
                    activity.nextStartedActivityForResult?.let { activity.receiveResult(it.intent, resultCode, data) }
                        ?: activity.callOnActivityResult(activity.lastIntentSenderRequest.requestCode, resultCode, data)
                }
                else -> if (message.has("pluginId")) {
                    val callbackId = host.send(
                        message.getString("pluginId"), message.getString("methodName"),
                        message.optJSONObject("options") ?: JSONObject()
                    )
                    // A subscription is answered only by its events.
                    if (message.getString("methodName") != "addListener") {
                        // A missing answer after ANSWER_WAIT_MS is printed, not fatal, and the
                        // script goes on.
                        host.answer(callbackId, ANSWER_WAIT_MS) ?: println("host: no answer yet")
                    }
                } else {
                    host.post(message)
                    // A 500 ms wait, a tenth of ANSWER_WAIT_MS, so work the raw message starts can
                    // run before the next step.
                    host.waitFor(ANSWER_WAIT_MS / 10) { null }
                }
            }
            host.idle()
            show()
        }
        // A last one-second wait, a fifth of ANSWER_WAIT_MS, lets late events and screens appear
        // before the final print.
        host.waitFor(ANSWER_WAIT_MS / 5) { null }
        show()
        host.close()
    }

    /**
     * Always a subresource GET with no headers, redirect or gesture, so the client sees a
     * background load fail, not the main page.
     */
    private class PageRequest(private val url: Uri) : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private class PageError(private val code: Int, private val description: String) : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = description
    }

    /** The activity's window, then every dialog that is showing, newest first. */
    private fun windows(host: PageHost): List<View> = listOf(host.activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.asReversed().mapNotNull { it.window?.decorView }

    /**
     * Depth first, in child order; a view that is not shown hides its whole subtree, and empty
     * texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Matches the exact text of the first shown TextView, depth first; tap searches the activity's
     * window before any dialog and throws when no window has a match.
     */
    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    companion object {
        /**
         * The longest a scripted plugin call is waited for; the other waits are fractions of it.
         */
        const val ANSWER_WAIT_MS = 5_000L
    }
}
