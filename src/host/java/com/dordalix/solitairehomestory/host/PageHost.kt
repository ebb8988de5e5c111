/*
 * Runs MainActivity under Robolectric and speaks for the page: calls go as JSON to the bridge's
 * JavaScript interface, and answers and events are read back from what the bridge recorded as sent
 * to the page. The main looper moves only when idle is called, so every wait repeats idle, check
 * and a short real sleep. start must come first; close ends the activity and Koin together.
 */
package com.dordalix.solitairehomestory.host

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import com.dordalix.solitairehomestory.MainActivity
import org.json.JSONObject
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays Android's part and the web page's: Robolectric has already made the application, this
 * takes MainActivity through create, start and resume, then sends the page's plugin calls to the
 * bridge as the page does and reads what the bridge sends back to the page.
 */
class PageHost {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    /**
     * Callback ids count 1, 2, 3 within one host, so a new host starts again at 1.
     */
    private var lastCallbackId = 0

    fun start(): PageHost {
        installProviders()
        // setup runs create, start, post-create and resume in one go, once the providers exist.
        controller.setup()
        idle()
        return this
    }

    /** Creates the providers that the manifest declares, as Android does before the activity starts. */
    private fun installProviders() {
        val context = RuntimeEnvironment.getApplication()
        // providers is null when the manifest declares none, and then nothing is installed.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers
            ?.forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
            }
    }

    /** Posts one message to the bridge's JavaScript interface, as the page's script does. */
    fun post(message: JSONObject) {
        val bridgeInterface = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge")
        // postMessage is found by reflection on the object registered under that name.
        bridgeInterface.javaClass.getMethod("postMessage", String::class.java)
            .invoke(bridgeInterface, message.toString())
    }

    /** Sends a plugin call and gives its callback id. */
    fun send(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = (++lastCallbackId).toString()
        post(
            JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options)
        )
        return callbackId
    }

    /** Sends a plugin call and waits for its answer. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject =
        answer(send(pluginId, methodName, options))
            ?: throw AssertionError("no answer to $pluginId.$methodName")

    /** What the page has received, in order. */
    fun received(): List<JSONObject> = activity.bridge.sentToPage.map { JSONObject(it) }

    /** The answer to a call, once it has come (events for the same callback id are left out). */
    fun answer(callbackId: String, timeoutMs: Long = TIMEOUT_MS): JSONObject? =
        waitFor(timeoutMs) {
            // Events share their subscription's callback id, so only a message without eventName
            // counts as the answer.
            received().firstOrNull { it.optString("callbackId") == callbackId && !it.has("eventName") }
        }

    /** The data of each event of that name that the page has received. */
    fun events(eventName: String): List<JSONObject> =
        received().filter { it.optString("eventName") == eventName }.map { it.getJSONObject("data") }

    /** Lets the main thread and time run, as a device does, until the condition holds. */
    fun <T> waitFor(timeoutMs: Long = TIMEOUT_MS, condition: () -> T?): T? {
        // A wall-clock deadline: each round advances looper time by 10 ms and sleeps 10 ms of real
        // time for other threads. The condition is still checked once with a zero timeout, and a
        // condition that always gives null simply waits the full time.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            condition()?.let { return it }
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(STEP_MS)
        }
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
    }

    /** The user leaves the app. */
    fun pause() {
        controller.pause()
        idle()
    }

    /** The user comes back. */
    fun resume() {
        controller.resume()
        idle()
    }

    /** Ends the activity and Koin, which is started once per application. */
    fun close() {
        try {
            // stopKoin runs even if a lifecycle step throws, so the next application can start
            // Koin again.
            controller.pause().stop().destroy()
        } finally {
            stopKoin()
        }
    }

    companion object {
        const val TIMEOUT_MS = 10_000L
        const val STEP_MS = 10L
    }
}
