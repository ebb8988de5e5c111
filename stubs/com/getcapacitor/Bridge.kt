// Stand-in for Capacitor's Bridge: creates the plugins, runs the page's calls on a plugin thread
// and sends the answers back to the page.
package com.getcapacitor

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.getcapacitor.annotation.CapacitorPlugin
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class Bridge internal constructor(
    private val bridgeActivity: BridgeActivity,
    val webView: WebView
) {
    private val plugins = LinkedHashMap<String, Plugin>()
    private val pluginThread = HandlerThread("CapacitorPlugins").apply { start() }
    private val pluginHandler = Handler(pluginThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val sent = CopyOnWriteArrayList<String>()

    @Volatile
    private var jsErrorHandler: (String) -> Unit = {}

    /** Every message sent to the page, in order, as the JSON text given to fromNative. */
    val sentToPage: List<String>
        get() = sent

    val activity: FragmentActivity
        get() = bridgeActivity

    val context: Context
        get() = bridgeActivity

    fun setJsErrorHandler(handler: (String) -> Unit) {
        jsErrorHandler = handler
    }

    fun sendToPage(message: JSONObject) {
        val json = message.toString()
        sent.add(json)
        mainHandler.post { webView.evaluateJavascript("window.Capacitor.fromNative($json)", null) }
    }

    internal fun loadPlugins(pluginClasses: List<Class<out Plugin>>) {
        pluginClasses.forEach { pluginClass ->
            val name = pluginClass.getAnnotation(CapacitorPlugin::class.java)?.name
            val id = if (name.isNullOrEmpty()) pluginClass.simpleName else name
            val plugin = pluginClass.getDeclaredConstructor().newInstance()
            plugin.bridge = this
            plugins[id] = plugin
            plugin.load()
        }
    }

    /** A message from the page: a plugin call, or the page's own JavaScript error. */
    internal fun onMessage(message: String) {
        val json = JSObject(message)
        if (json.getString("type") == "js.error") {
            val error = json.opt("error")?.toString() ?: ""
            mainHandler.post { jsErrorHandler(error) }
            return
        }
        val call = PluginCall(
            this,
            json.getString("pluginId"),
            json.getString("callbackId"),
            json.getString("methodName"),
            json.getJSObject("options") ?: JSObject()
        )
        pluginHandler.post { callPluginMethod(call) }
    }

    private fun callPluginMethod(call: PluginCall) {
        val plugin = plugins[call.pluginId]
            ?: return call.reject("${call.pluginId} is not implemented on android", UNIMPLEMENTED)
        val method = plugin.javaClass.methods.firstOrNull {
            it.name == call.methodName &&
                it.isAnnotationPresent(PluginMethod::class.java) &&
                it.parameterTypes.contentEquals(arrayOf(PluginCall::class.java))
        } ?: return call.reject("${call.methodName} is not implemented", UNIMPLEMENTED)
        try {
            method.invoke(plugin, call)
        } catch (e: InvocationTargetException) {
            call.reject(e.targetException.toString())
        }
    }

    internal fun onResume() {
        plugins.values.forEach { it.handleOnResume() }
    }

    internal fun onPause() {
        plugins.values.forEach { it.handleOnPause() }
    }

    internal fun onDestroy() {
        // Plugins get no destroy hook here, while Capacitor's Bridge calls each plugin's
        // handleOnDestroy before it stops the plugin thread.
        pluginThread.quitSafely()
    }

    private companion object {
        const val UNIMPLEMENTED = "UNIMPLEMENTED"
    }
}
