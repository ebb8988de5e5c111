/*
 * Routes JavaScript errors reported by the Capacitor bridge either to an alert dialog or to a
 * bounded queue. connectToBridge installs a bridge handler that numbers each error and passes it
 * on. While either debug flag is on, the error is shown at once; otherwise it is cached. Turning
 * jsDebugModeEnabled on replays and clears the cache, and disconnect swaps both handlers for
 * no-ops.
 */
package com.dordalix.solitairehomestory.plugin.logging

import androidx.fragment.app.FragmentManager
import com.getcapacitor.Bridge
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.LinkedList
import java.util.Queue
import org.koin.core.component.KoinComponent

@CapacitorPlugin
class NativeJSErrorLogger(
    private val nativeDebugModeEnabled: Boolean,
    private val maxCacheLimit: Int = 10
) : KoinComponent {
    private var jsErrorHandler: (String) -> Unit = {}
    private var messageCache: Queue<String> = LinkedList()
    private fun addWithLimit(queue: Queue<String>, message: String) {
        // Drops the oldest message when full, so with the default limit of 10 the eleventh message
        // evicts the first.
        if (queue.size >= maxCacheLimit) {
            queue.poll()
        }
        queue.offer(message)
    }

    var jsDebugModeEnabled = false
        set(value) {
            field = value
            if (value) {
                showCachedMessages()
            }
        }

    /**
     * Counter shared by all errors, so a message "boom" arriving third becomes "2: boom".
     */
    private var errorIndex = 0
    fun connectToBridge(bridge: Bridge, fragmentManager: FragmentManager) {
        jsErrorHandler = {
            if (nativeDebugModeEnabled or jsDebugModeEnabled) {
                NativeJSErrorAlertDialog(it).show(fragmentManager, "ERROR_DIALOG")
            } else {
                addWithLimit(message = it, queue = messageCache)
            }
        }
        bridge.setJsErrorHandler {
            val message = "$errorIndex: $it"
            errorIndex++
            jsErrorHandler(message)
        }

    }

    fun disconnect(bridge: Bridge) {
        jsErrorHandler = {}
        bridge.setJsErrorHandler {}
    }

    private fun showCachedMessages() {
        // Replayed through the current handler, which shows each message because debug mode is now
        // on.
        messageCache.forEach { message -> jsErrorHandler(message) }
        messageCache = LinkedList()

    }
}
