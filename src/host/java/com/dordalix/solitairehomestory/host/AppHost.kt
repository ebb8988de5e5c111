package com.dordalix.solitairehomestory.host

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start command: starts the app under Robolectric and plays the web page with the calls in
 * the file named by -Dcalls, one JSON object a line: {"pluginId", "methodName", "options"}, any
 * other page message such as {"type": "js.error", "error": {...}}, or {"host": "pause"},
 * {"host": "resume"}, {"host": "wait", "ms": N}. Prints all that the bridge sends to the page.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        val host = PageHost().start()
        var printed = 0
        var toasts = 0
        val show = {
            host.received().drop(printed).forEach { println("page <- $it") }
            printed = host.received().size
            ShadowToast.shownToastCount().let { count ->
                if (count > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
                toasts = count
            }
        }
        println("host: ${host.activity.javaClass.simpleName} resumed")
        show()
        calls.readLines().filter { it.isNotBlank() }.forEach { line ->
            val message = JSONObject(line)
            println("page -> $line")
            when (message.optString("host")) {
                "pause" -> host.pause()
                "resume" -> host.resume()
                "wait" -> host.waitFor(message.getLong("ms")) { null }
                else -> if (message.has("pluginId")) {
                    val callbackId = host.send(
                        message.getString("pluginId"), message.getString("methodName"),
                        message.optJSONObject("options") ?: JSONObject()
                    )
                    host.answer(callbackId, ANSWER_WAIT_MS) ?: println("host: no answer yet")
                } else {
                    host.post(message)
                    host.waitFor(ANSWER_WAIT_MS / 10) { null }
                }
            }
            show()
        }
        host.waitFor(ANSWER_WAIT_MS / 5) { null }
        show()
        host.close()
    }

    companion object {
        const val ANSWER_WAIT_MS = 5_000L
    }
}
