/*
 * Robolectric tests that drive the app's activity through PageHost and check what the user would
 * see. Each test starts the host, calls native plugins by name or posts page messages, lets the
 * main looper run, and then inspects the results: the splash fade, page-error dialogs and the
 * clipboard, Crashlytics records for failed loads, and the system bars. tearDown closes the host
 * after every test. Dialog checks read every dialog shown so far in the test, so counts and drop()
 * offsets add up across the steps of one test.
 */
package com.dordalix.solitairehomestory

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.WindowInsets
import android.view.animation.Transformation
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.ImageView
import com.dordalix.solitairehomestory.host.PageHost
import com.getcapacitor.android.R as BridgeR
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private val host = PageHost()

    @After
    fun tearDown() = host.close()

    /**
     * Maps every dialog shown so far in this test to its message text. The cast means any dialog
     * that is not an AlertDialog fails the test with ClassCastException.
     */
    private fun dialogMessages() =
        ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog).message.toString() }

    /**
     * Builds the page message {"type":"js.error","error":{"message":text}}. The tests expect the
     * error object's JSON to appear after an index and a colon, for example "0:
     * {"message":"early"}".
     */
    private fun jsError(text: String) =
        host.post(JSONObject().put("type", "js.error").put("error", JSONObject().put("message", text)))

    /** Posts a page error and lets the main looper run, so a dialog it opens is shown. */
    private fun postError(text: String) {
        jsError(text)
        host.waitFor(50) { null }
    }

    /**
     * Asserts that the plugin answered with success true. The options object is passed on exactly
     * as built by the caller.
     */
    private fun debugMode(options: JSONObject) =
        assertTrue(host.call("NativeJSErrorLoggerPlugin", "setJSDebugModeEnabled", options).getBoolean("success"))

    @Test
    fun `hide fades the splash image out and then the overlay away`() {
        host.start()
        val image = host.activity.findViewById<ImageView>(BridgeR.id.splash_screen_image_view)
        val overlay = host.activity.findViewById<View>(BridgeR.id.webview_overlay)
        // createdFromResId ties the image's drawable to the splash_screen drawable resource.
        assertEquals(R.drawable.splash_screen, shadowOf(image.drawable).createdFromResId)
        assertEquals(View.VISIBLE, image.visibility)

        assertTrue(host.call("SplashScreenPlugin", "hide").getBoolean("success"))

        // takeIf returns null until the image is GONE and the overlay's animation has ended, so a
        // null result means that state was never reached, and the next assertion fails.
        val fade = host.waitFor { overlay.animation?.takeIf { image.visibility == View.GONE && it.hasEnded() } }
        assertNotNull("splash gone and overlay faded", fade)
        // Samples the ended animation at the current time. The check then needs alpha 0 there, so
        // the overlay must keep its faded end state and not snap back.
        val end = Transformation().also { fade!!.getTransformation(SystemClock.uptimeMillis(), it) }
        assertEquals("the overlay stays faded", 0f, end.alpha, 0f)
    }

    @Test
    fun `page errors are cached until debug mode shows them and are dropped while paused`() {
        host.start()
        postError("early")
        // Debug mode starts off, so the first error is kept but not shown.
        assertEquals(emptyList<String>(), dialogMessages())

        debugMode(JSONObject().put("enabled", true))
        // Turning debug mode on shows the cached error at once, numbered from 0.
        assertEquals(listOf("0: {\"message\":\"early\"}"), dialogMessages())
        postError("later")
        assertEquals("1: {\"message\":\"later\"}", dialogMessages().last())

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button is expected to copy the dialog text to the clipboard. idle() lets
        // that work finish before the clipboard is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.idle()
        val clipboard = host.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("1: {\"message\":\"later\"}", clipboard.primaryClip!!.getItemAt(0).text.toString())

        debugMode(JSONObject()) // a missing "enabled" turns it off
        postError("cached")
        // "cached" arrives while debug mode is off and is kept. "while paused" arrives while the
        // activity is paused and must leave no trace: the final list holds only "cached", numbered
        // 2.
        host.pause()
        postError("while paused")
        host.resume()
        // Still only the two dialogs for "early" and "later". Nothing new is shown while debug
        // mode is off.
        assertEquals(2, dialogMessages().size)

        debugMode(JSONObject().put("enabled", true))
        // drop(2) skips the two earlier dialogs. Only "cached" appears, numbered 2 after 0 and 1,
        // and the paused error takes no number.
        assertEquals(listOf("2: {\"message\":\"cached\"}"), dialogMessages().drop(2))
    }

    @Test
    fun `an error dialog is shown again with its message when the activity is recreated`() {
        host.start()
        debugMode(JSONObject().put("enabled", true))
        postError("rotated")
        // Destroys and rebuilds the activity, as a rotation does. The dialog must come back
        // showing the same index and text.
        host.controller.recreate()
        host.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("0: {\"message\":\"rotated\"}", shadowOf(dialog).message.toString())
    }

    @Test
    fun `the cache keeps the last ten errors, numbered across the dropped ones`() {
        host.start()
        (0..11).forEach { jsError("e$it") }
        host.waitFor(50) { null }

        debugMode(JSONObject().put("enabled", true))
        // Only ten survive. e0 and e1 are dropped, but e2 to e11 keep their indices 2 to 11, so
        // the numbering counts every error received.
        assertEquals((2..11).map { "$it: {\"message\":\"e$it\"}" }, dialogMessages())
    }

    @Test
    fun `failed page loads are recorded to Crashlytics except the favicon`() {
        host.start()
        // Takes the WebViewClient the app set on the bridge's WebView, so the test can call
        // onReceivedError directly without loading a page.
        val client = shadowOf(host.activity.bridge.webView).webViewClient
        val crashlytics = FirebaseCrashlytics.getInstance()
        // A minimal GET subresource request; only its URL matters to the checks below.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        fun error(code: Int, description: String) = object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = description
        }
        // Counts the exceptions already recorded, so the checks look only at what these calls add.
        val before = crashlytics.recordedExceptions.size

        client.onReceivedError(host.activity.bridge.webView, request("http://localhost/game.js"), error(-2, "net::ERR_FAILED"))
        // The recorded exception's message is the error description, a colon and the URL.
        assertEquals(
            listOf("net::ERR_FAILED: http://localhost/game.js"),
            crashlytics.recordedExceptions.drop(before).map { it.message }
        )
        assertEquals(-2, crashlytics.customKeys["error_code"])

        client.onReceivedError(host.activity.bridge.webView, request("http://localhost/favicon.ico"), error(-6, "net::ERR_CONNECTION_REFUSED"))
        // The favicon failure records no exception, yet the next check expects error_code to be
        // updated to -6 anyway.
        assertEquals(before + 1, crashlytics.recordedExceptions.size)
        assertEquals(-6, crashlytics.customKeys["error_code"])
    }

    @Test
    fun `the system bars are hidden at start and again when focus or insets return`() {
        host.start()
        val window = host.activity.window
        val controller = window.insetsController!!
        val bars = WindowInsets.Type.systemBars()
        // Infix and binds tighter than !=, so this tests whether any systemBars bit is in the
        // window's requested visible types.
        fun barsShown() = controller.requestedVisibleTypes and bars != 0
        assertTrue("hidden at start", !barsShown())

        // Requests the bars directly, so the check after the next call shows the app hiding them
        // again.
        controller.show(bars)
        assertTrue(barsShown())
        // Android calls this when the window gets focus back; the looper is not run, so only it hides.
        host.activity.onWindowFocusChanged(true)
        assertTrue("hidden when focus returns", !barsShown())

        controller.show(bars)
        // Dispatches the current insets to the decor view again, as the system does when insets
        // change. The app must hide the bars on every such dispatch.
        window.decorView.dispatchApplyWindowInsets(window.decorView.rootWindowInsets)
        assertTrue("hidden on each insets dispatch", !barsShown())
    }
}
