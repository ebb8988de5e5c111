/*
 * Collects ad consent through Google's User Messaging Platform and passes the answer to several ad
 * network SDKs. tryLoadConsentInformation refreshes the consent status and, if consent is still
 * needed, loads a form. showConsentForm then shows that form and reports whether ads may be
 * requested. Each step reports through its own CompletableFuture, created once per instance, so
 * after it completes every later call returns the same outcome. When the refreshed status is
 * already settled, or when the form closes, the boolean from canRequestAds goes to both the CCPA
 * and the GDPR setters.
 */
package com.dordalix.solitairehomestory.plugin.privacy

import android.app.Activity
import android.content.Context
import android.util.Log
import com.applovin.sdk.AppLovinPrivacySettings
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.GDPR
import com.facebook.FacebookSdk
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ironsource.mediationsdk.IronSource
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.dordalix.solitairehomestory.plugin.ads.helper.GoogleAdMobConsentFormError
import com.unity3d.ads.metadata.MetaData
import com.vungle.ads.VunglePrivacySettings
import java.util.concurrent.CompletableFuture

/**
 * Handles privacy consent for user data processing.
 */
class PrivacyConsent {
    /**
     * Set on the first tryLoadConsentInformation call, before the async request finishes, so a
     * repeat call while the request is pending gets the pending future instead of starting a
     * second request.
     */
    private var isConsentTriggered = false
    /**
     * Assigned only in tryLoadConsentInformation, and read by isConsentObtained, getCanRequestAds
     * and showConsentForm, so showConsentForm must not run before tryLoadConsentInformation has
     * assigned it.
     */
    private lateinit var consentInformation: ConsentInformation
    /**
     * Holds the form from loadConsentForm and stays null if loading failed or was never needed;
     * showConsentForm turns a null here into UserConsentFormNotLoaded.
     */
    private var userConsentForm: ConsentForm? = null
    /**
     * Completes true when consent is already settled or once a form has loaded, and completes
     * exceptionally on an update or load error; it is never completed with false.
     */
    private val consentRequestUpdate = CompletableFuture<Boolean>()
    /**
     * Completes with whether ads may be requested once the form closes; being a single future,
     * later showConsentForm calls return this first result.
     */
    private val requestGDPRConsentForm = CompletableFuture<Boolean>()

    /**
     * Checks if the application can request ads.
     *
     * @return True if ads can be requested, false otherwise.
     */
    private fun getCanRequestAds(): Boolean {
        return consentInformation.canRequestAds()
    }

    private fun isConsentObtained(): Boolean {
        // NOT_REQUIRED counts the same as OBTAINED, so a status that needs no consent skips the
        // form just as a finished choice does.
        return (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED ||
                consentInformation.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED)
    }

    /**
     * Requests the consent information and loads the consent form if consent is still needed.
     */
    fun tryLoadConsentInformation(activity: Activity): CompletableFuture<Boolean> {
        if (isConsentTriggered || consentRequestUpdate.isDone) {
            return consentRequestUpdate
        }

        isConsentTriggered = true
        val consentRequestParameters = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(activity.baseContext)
        consentInformation.requestConsentInfoUpdate(activity, consentRequestParameters,
            {
                // When consent is still needed, the future completes once the form has loaded, not
                // once it is shown.
                if (!isConsentObtained()) {
                    loadConsentForm(activity)
                } else {
                    // Consent is already settled here, so the SDKs are set now; showConsentForm
                    // returns early in this case and does not call these setters.
                    setUserCCPAConsent(getCanRequestAds(), activity)
                    setUserGDPRConsent(getCanRequestAds(), activity)
                    consentRequestUpdate.complete(true)
                }
            },
            {
                // The failure is logged to Crashlytics as GoogleAdMobConsentFormError, but the
                // caller sees it as UserAdConsentUpdateInfoFailedError.
                FirebaseCrashlytics.getInstance().recordException(GoogleAdMobConsentFormError(it.message!!))
                consentRequestUpdate.completeExceptionally(UserAdConsentUpdateInfoFailedError(it.message!!))
            })

        return consentRequestUpdate
    }

    private fun loadConsentForm(activity: Activity)
    {
        // Loads the form without showing it; on success the form is kept for showConsentForm and
        // the shared load future completes true.
        UserMessagingPlatform.loadConsentForm(activity,
            {
                userConsentForm = it
                consentRequestUpdate.complete(true)
            },
            {
                FirebaseCrashlytics.getInstance().recordException(UserAdConsentFormLoadFailed(it.message!!))
                consentRequestUpdate.completeExceptionally(UserAdConsentFormLoadFailed(it.message!!))
            })
    }

    /**
     * Shows the privacy consent form if consent is requested.
     */
    fun showConsentForm(activity: Activity): CompletableFuture<Boolean>
    {
        // Returns early without showing a form or setting the SDKs, and relies on
        // tryLoadConsentInformation having set them when it found this same status.
        if(isConsentObtained()) {
            requestGDPRConsentForm.complete(true)
            return requestGDPRConsentForm
        }

        if (userConsentForm != null) {
            userConsentForm!!.show(activity,
                { formError ->
                    if (formError != null) {
                        // A form error is recorded and completes the future exceptionally; the
                        // setters below still run, and the later complete call does not change a
                        // future that is already completed.
                        FirebaseCrashlytics.getInstance().recordException(GoogleAdMobConsentFormError(formError.message!!))
                        requestGDPRConsentForm.completeExceptionally(UserAdConsentLoadFormFailedError(formError.message!!))
                    }
                    setUserCCPAConsent(getCanRequestAds(), activity)
                    setUserGDPRConsent(getCanRequestAds(), activity)
                    // The caller gets canRequestAds as read after the form closes, the same value
                    // just passed to both setters.
                    requestGDPRConsentForm.complete(getCanRequestAds())
                })
        } else {
            // No form is held, for example because loading failed or has not finished, so the
            // caller gets UserConsentFormNotLoaded.
            requestGDPRConsentForm.completeExceptionally(UserConsentFormNotLoaded())
        }

        return requestGDPRConsentForm
    }

    /**
     * Maps one boolean onto each SDK's GDPR setting: true becomes status 1, BEHAVIORAL and the
     * string "1"; false becomes 0, NON_BEHAVIORAL and "0".
     */
    private fun setUserGDPRConsent(consent: Boolean, context: Context) {
        Log.i("UserAdConsent", "Setting 'setUserGDPRConsent' to $consent")

        AppLovinPrivacySettings.setHasUserConsent(consent, context)
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(context, if (consent) 1 else 0)
        VunglePrivacySettings.setGDPRStatus(consent, "1.0.0")
        IronSource.setConsent(consent)

        // The Unity Ads metadata only takes effect once commit is called.
        val metaData = MetaData(context)
        metaData["gdpr.consent"] = consent
        metaData.commit()

        Chartboost.addDataUseConsent(context,
            GDPR(if (consent) GDPR.GDPR_CONSENT.BEHAVIORAL else GDPR.GDPR_CONSENT.NON_BEHAVIORAL))

        AdColonyMediationAdapter.getAppOptions()
            .setPrivacyFrameworkRequired("GDPR", consent)
        AdColonyMediationAdapter.getAppOptions()
            .setPrivacyConsentString("GDPR", if (consent) "1" else "0")

        // setUserCCPAConsent sets the same Facebook flag; both callers pass the same value to both
        // setters, so their order does not change the result.
        FacebookSdk.setAdvertiserIDCollectionEnabled(consent)
    }

    /**
     * Inverts the boolean for the do-not-sell and do-not-track flags: consent true sends false to
     * those, and OPT_IN_SALE to Chartboost.
     */
    private fun setUserCCPAConsent(consent: Boolean, context: Context) {
        Log.i("UserAdConsent", "Setting 'setUserCCPAConsent' to $consent")

        AppLovinPrivacySettings.setDoNotSell(!consent, context)
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(!consent)
        VunglePrivacySettings.setCCPAStatus(consent)
        IronSource.setMetaData("do_not_sell", if (consent) "false" else "true")

        val metaData = MetaData(context)
        metaData["privacy.consent"] = consent
        metaData.commit()

        Chartboost.addDataUseConsent(context, CCPA(if (consent) CCPA.CCPA_CONSENT.OPT_IN_SALE else CCPA.CCPA_CONSENT.OPT_OUT_SALE))
        AdColonyMediationAdapter.getAppOptions()
            .setPrivacyFrameworkRequired("CCPA", consent)
        AdColonyMediationAdapter.getAppOptions()
            .setPrivacyConsentString("CCPA", if (consent) "1" else "0")

        FacebookSdk.setAdvertiserIDCollectionEnabled(consent)
    }

    /**
     * These errors reach callers through the futures' exceptional completion, and the plugin
     * forwards only their message; UserConsentFormNotLoaded carries no message.
     */
    class UserConsentFormNotLoaded : Error()

    class UserAdConsentUpdateInfoFailedError(message: String) : Error(message)

    class UserAdConsentFormLoadFailed(message: String) : Error(message)

    class UserAdConsentLoadFormFailedError(message: String) : Error(message)
}
