// Stand-in for the User Messaging Platform consent form: showing it and closing it obtains consent,
// unless -Dump.formError names why the form failed: then it closes with that error and consent stays
// required.
package com.google.android.ump

import android.app.Activity
import android.os.Handler
import android.os.Looper

class ConsentForm internal constructor(private val consentInformation: ConsentInformation) {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }

    fun show(activity: Activity, onConsentFormDismissedListener: OnConsentFormDismissedListener) {
        Handler(Looper.getMainLooper()).post {
            val error = System.getProperty("ump.formError")
            if (error == null) consentInformation.obtain()
            onConsentFormDismissedListener.onConsentFormDismissed(
                error?.let { FormError(FormError.ErrorCode.INTERNAL_ERROR, it) }
            )
        }
    }
}
