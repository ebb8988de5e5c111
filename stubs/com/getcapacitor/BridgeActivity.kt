// Stand-in for Capacitor's BridgeActivity: builds the page's layout and the Bridge with the
// registered plugins, then loads the page.
package com.getcapacitor

import android.os.Bundle
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.getcapacitor.android.R

open class BridgeActivity : FragmentActivity() {
    lateinit var bridge: Bridge
        private set

    private val initialPlugins = mutableListOf<Class<out Plugin>>()

    /** Only plugins registered before onCreate are part of the bridge. */
    fun registerPlugins(plugins: List<Class<out Plugin>>) {
        initialPlugins.addAll(plugins)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bridge_layout_main)
        val webView = findViewById<WebView>(R.id.webview)
        bridge = Bridge(this, webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(MessageHandler(bridge), "androidBridge")
        webView.webViewClient = BridgeWebViewClient(bridge)
        bridge.loadPlugins(initialPlugins)
        webView.loadUrl(APP_URL)
    }

    override fun onResume() {
        super.onResume()
        bridge.onResume()
    }

    override fun onPause() {
        super.onPause()
        bridge.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        bridge.onDestroy()
    }

    private companion object {
        const val APP_URL = "http://localhost/"
    }
}
