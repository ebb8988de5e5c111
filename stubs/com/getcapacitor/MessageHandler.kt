// Stand-in for Capacitor's MessageHandler: the JavaScript interface ("androidBridge") the page
// posts its messages to.
package com.getcapacitor

import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONException

class MessageHandler internal constructor(private val bridge: Bridge) {

    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            bridge.onMessage(message)
        } catch (e: JSONException) {
            Log.e("Capacitor", "Unreadable message from the page: $message", e)
        }
    }
}
