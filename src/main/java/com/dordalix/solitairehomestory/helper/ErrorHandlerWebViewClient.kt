/*
 * Extends the Capacitor bridge WebView client so that resource-load errors are reported to
 * Firebase Crashlytics as non-fatal exceptions. It runs the bridge's default handling first and
 * then tags Crashlytics with the error code. It then records an exception whose message joins the
 * error description and the failing URL. Requests for the local favicon are left out.
 */
package com.dordalix.solitairehomestory.helper

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.setCustomKeys

class ErrorHandlerWebViewClient(bridge: Bridge) : BridgeWebViewClient(bridge) {

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)

        val errorDescription = error?.description?.toString() ?: "unknown error"
        // This runs before the favicon check, so the error_code key is set even for requests that
        // are not recorded.
        error?.let {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKeys {
                key("error_code", it.errorCode)
            }
        }

        val failingUrl = request?.url?.toString() ?: "unknown resource"
        // A null request gives a null URL, which never equals the favicon URL, so it is still
        // recorded as "unknown resource".
        if (shouldHandleError(request) == false) {
            return
        }

        FirebaseCrashlytics.getInstance().recordException(
            WebViewClientError(message = "$errorDescription: $failingUrl")
        )
    }

    private fun shouldHandleError(request: WebResourceRequest?): Boolean {
        return request?.url?.toString() != FAV_ICON_URL
    }

    private class WebViewClientError(message: String) : Exception(message)

    companion object {
        private const val FAV_ICON_URL = "http://localhost/favicon.ico"
    }
}
