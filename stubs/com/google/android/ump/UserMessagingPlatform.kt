// Stand-in for the User Messaging Platform (consent) SDK entry point: one consent state per
// application, and the consent form, answered on the main thread.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.WeakHashMap

object UserMessagingPlatform {
    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(consentForm: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(formError: FormError)
    }

    private val consentInformations = WeakHashMap<Context, ConsentInformation>()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = synchronized(consentInformations) {
        consentInformations.getOrPut(context.applicationContext) { ConsentInformation() }
    }

    /**
     * A form can be built once the consent information has been requested.
     */
    @JvmStatic
    fun loadConsentForm(
        activity: Activity,
        successListener: OnConsentFormLoadSuccessListener,
        failureListener: OnConsentFormLoadFailureListener
    ) {
        val consentInformation = getConsentInformation(activity)
        // The real SDK downloads the form over the network and can fail for that reason; here any
        // status but UNKNOWN gives a form at once.
        Handler(Looper.getMainLooper()).post {
            if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.UNKNOWN) {
                failureListener.onConsentFormLoadFailure(
                    FormError(FormError.ErrorCode.INVALID_OPERATION, "Consent information has not been requested.")
                )
            } else {
                successListener.onConsentFormLoadSuccess(ConsentForm(consentInformation))
            }
        }
    }
}
