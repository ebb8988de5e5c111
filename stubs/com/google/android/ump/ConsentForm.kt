// Stand-in for the User Messaging Platform consent form: showing it and closing it obtains consent.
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
            consentInformation.obtain()
            onConsentFormDismissedListener.onConsentFormDismissed(null)
        }
    }
}
