// Stand-in for the User Messaging Platform consent information: consent is required until the
// consent form has been shown and closed, then it is obtained.
package com.google.android.ump

import android.app.Activity
import android.os.Handler
import android.os.Looper

class ConsentInformation internal constructor() {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }

    @Volatile
    var consentStatus: Int = ConsentStatus.UNKNOWN
        private set

    /** The parameters of the last update request, for tests. */
    @Volatile
    var requestParameters: ConsentRequestParameters? = null
        private set

    fun canRequestAds(): Boolean =
        consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onConsentInfoUpdateSuccessListener: OnConsentInfoUpdateSuccessListener,
        onConsentInfoUpdateFailureListener: OnConsentInfoUpdateFailureListener
    ) {
        requestParameters = params
        // No server is asked: status turns REQUIRED unless OBTAINED and success always follows,
        // while the real SDK can report NOT_REQUIRED or call the failure listener.
        Handler(Looper.getMainLooper()).post {
            if (consentStatus != ConsentStatus.OBTAINED) {
                consentStatus = ConsentStatus.REQUIRED
            }
            onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess()
        }
    }

    internal fun obtain() {
        consentStatus = ConsentStatus.OBTAINED
    }
}
