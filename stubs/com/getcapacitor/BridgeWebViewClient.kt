// Stand-in for Capacitor's BridgeWebViewClient: the WebView's client, which the app may subclass.
package com.getcapacitor

import android.webkit.WebViewClient

/**
 * Overrides nothing, while Capacitor's client serves the app's files through
 * shouldInterceptRequest.
 */
open class BridgeWebViewClient(protected val bridge: Bridge) : WebViewClient()
