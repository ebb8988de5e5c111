// Stand-in for Capacitor's Plugin: the base of every native plugin, with its bridge, lifecycle
// hooks and events.
package com.getcapacitor

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class Plugin {
    lateinit var bridge: Bridge
        internal set

    val activity: FragmentActivity
        get() = bridge.activity

    val context: Context
        get() = bridge.context

    private val eventListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<PluginCall>>()

    open fun load() {}

    open fun handleOnResume() {}

    open fun handleOnPause() {}

    /**
     * Keeps the call unanswered; every later event of that name is sent to the page as an answer
     * to it.
     */
    @PluginMethod
    open fun addListener(call: PluginCall) {
        val eventName = call.getString("eventName") ?: return call.reject("eventName is required")
        eventListeners.getOrPut(eventName) { CopyOnWriteArrayList() }.add(call)
    }

    fun notifyListeners(eventName: String, data: JSObject) {
        eventListeners[eventName]?.forEach { call ->
            bridge.sendToPage(
                JSObject()
                    .put("callbackId", call.callbackId)
                    .put("pluginId", call.pluginId)
                    .put("methodName", call.methodName)
                    .put("success", true)
                    .put("data", data)
                    .put("eventName", eventName)
            )
        }
    }
}
