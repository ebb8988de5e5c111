/*
 * Checks the ad, consent and attribution plugins end to end: each test starts the app through
 * PageHost, calls plugins over the bridge, then reads what the SDK classes recorded, such as
 * Adjust events and revenues, shown ad unit ids and each network's privacy flags. Those records
 * and the system properties are static and outlive a test. So the records are emptied before each
 * test, and the properties that set ad values and form errors are cleared after it. Koin, started
 * by the application, is stopped even when no host was started.
 */
package com.dordalix.solitairehomestory

import com.adjust.sdk.Adjust
import com.applovin.sdk.AppLovinPrivacySettings
import com.chartboost.sdk.Chartboost
import com.dordalix.solitairehomestory.host.PageHost
import com.dordalix.solitairehomestory.plugin.adjust.AdjustRetentionEventTracker
import com.dordalix.solitairehomestory.plugin.retention.RetentionEvent
import com.dordalix.solitairehomestory.plugin.retention.UniqueReturnEvent
import com.facebook.FacebookSdk
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.ump.ConsentInformation.ConsentStatus
import com.google.android.ump.UserMessagingPlatform
import com.ironsource.mediationsdk.IronSource
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.unity3d.ads.metadata.MetaData
import com.vungle.ads.VunglePrivacySettings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdsJobsTest {
    /**
     * Null until start; tearDown closes it when set and otherwise stops Koin alone.
     */
    private var host: PageHost? = null

    /**
     * Counts and lists begin empty each test, and the request configuration is reset so earlier
     * test device ids do not carry over.
     */
    @Before
    fun clearStandIns() {
        Adjust.events.clear()
        Adjust.adRevenues.clear()
        FullScreenAd.shownAdUnitIds.clear()
        MobileAds.setRequestConfiguration(RequestConfiguration.Builder().build())
        IronSource.metaData.clear()
        MetaData.committed.clear()
        Chartboost.dataUseConsents.clear()
        AdColonyMediationAdapter.getAppOptions().privacyFrameworkRequired.clear()
        AdColonyMediationAdapter.getAppOptions().privacyConsentStrings.clear()
    }

    @After
    fun tearDown() {
        // These properties decide what the ads and the consent form report; left set, they would
        // change the next test's results.
        listOf("admob.valueMicros", "admob.currencyCode", "admob.rewardAmount", "admob.rewardType", "admob.closedBeforeReward", "ump.formError")
            .forEach { System.clearProperty(it) }
        host?.close() ?: stopKoin()
    }

    private fun start() = PageHost().start().also { host = it }

    /**
     * Options come as JSON text; host.call throws AssertionError when no answer arrives within its
     * timeout.
     */
    private fun call(pluginId: String, method: String, options: String = "{}") =
        host!!.call(pluginId, method, JSONObject(options))

    private fun ad(method: String, options: String = "{}") = call("GoogleAdMobPlugin", method, options)

    /**
     * Returns the data of a resolved answer; the whole answer is the failure message.
     */
    private fun assertResolved(answer: JSONObject): JSONObject {
        assertTrue(answer.toString(), answer.getBoolean("success"))
        return answer.getJSONObject("data")
    }

    /**
     * The rejection message need only contain the expected text.
     */
    private fun assertRejected(expected: String, answer: JSONObject) {
        assertFalse(answer.toString(), answer.getBoolean("success"))
        assertTrue(answer.toString(), answer.getJSONObject("error").getString("message").contains(expected))
    }

    /**
     * prepare loads the ad for the unit, then show presents it; both must resolve.
     */
    private fun showAd(kind: String, adId: String) {
        assertResolved(ad("prepare$kind", """{"adId":"$adId"}"""))
        assertResolved(ad("show$kind"))
    }

    @Test
    fun `initialize resolves once an adapter is ready and rejects malformed data`() {
        start()
        // The test device ids given to the plugin must reach the global request configuration.
        assertResolved(ad("initialize", """{"requestTrackingAuthorization":false,"testDeviceIds":["device-a"]}"""))
        assertEquals(listOf("device-a"), MobileAds.getRequestConfiguration().testDeviceIds)
        // A number where a list belongs is rejected with a message naming the field.
        assertRejected("testDeviceIds", ad("initialize", """{"testDeviceIds":5}"""))
    }

    @Test
    fun `an interstitial shows once loaded and is rejected without an ad id, a load or when shown again`() {
        start()
        // Show before any prepare fails as not ready; a prepare with no adId and one with an empty
        // adId fail before any ad loads.
        assertRejected("InterstitialAdIsNotReady", ad("showInterstitial"))
        assertRejected("InterstitialAdIdNotFound", ad("prepareInterstitial"))
        assertRejected("ad unit ID is empty", ad("prepareInterstitial", """{"adId":""}"""))
        showAd("Interstitial", "inter-unit")
        // The shown unit id is waited for, since it may be recorded after the answer.
        assertEquals("inter-unit", host!!.waitFor { FullScreenAd.shownAdUnitIds.firstOrNull() })
        // A loaded interstitial shows once; showing again without a new prepare is rejected.
        assertRejected("The ad has already been shown.", ad("showInterstitial"))
    }

    @Test
    fun `each rewarded ad sends its own reward and dismissal to the page, and one closed early only its dismissal`() {
        val page = start()
        // Subscriptions use send, not call, since they get no answer to wait for.
        page.send("GoogleAdMobPlugin", "addListener", JSONObject("""{"eventName":"GoogleAdMob-Rewarded"}"""))
        page.send("GoogleAdMobPlugin", "addListener", JSONObject("""{"eventName":"GoogleAdMob-Dismissed"}"""))
        System.setProperty("admob.rewardType", "coins")
        // A second ad pays another amount: a notifier kept from the first ad would repeat its reward.
        listOf(5, 7).forEachIndexed { index, amount ->
            System.setProperty("admob.rewardAmount", "$amount")
            // Runs twice: after ad index 0 or 1, dismissals reach index + 1, and the reward at
            // that index carries 5, then 7.
            showAd("RewardVideoAd", "rewarded-unit")
            // The reward is read only once the new dismissal is there, so it must have arrived no
            // later than the dismissal.
            assertEquals(index + 1, page.waitFor { page.events("GoogleAdMob-Dismissed").size.takeIf { it > index } })
            val reward = page.events("GoogleAdMob-Rewarded")[index]
            assertEquals(amount, reward.getInt("amount"))
            assertEquals("coins", reward.getString("type"))
        }
        assertEquals(2, page.events("GoogleAdMob-Rewarded").size)

        // This ad is closed before its reward: a third dismissal arrives while the reward count
        // stays at 2.
        System.setProperty("admob.closedBeforeReward", "true")
        showAd("RewardVideoAd", "rewarded-unit")
        assertEquals(3, page.waitFor { page.events("GoogleAdMob-Dismissed").size.takeIf { it > 2 } })
        assertEquals(2, page.events("GoogleAdMob-Rewarded").size)
    }

    @Test
    fun `each paid ad goes to Adjust in currency units unless cheats are on`() {
        // 2500000 micros is 2.5 in currency units, the revenue Adjust must get for each ad.
        System.setProperty("admob.valueMicros", "2500000")
        System.setProperty("admob.currencyCode", "EUR")
        val page = start()
        showAd("Interstitial", "inter-unit")
        showAd("RewardVideoAd", "rewarded-unit")
        // Revenues are reported after the ads show, so both are waited for.
        page.waitFor { Adjust.adRevenues.takeIf { it.size == 2 } }
        assertEquals(
            listOf("admob_sdk 2.5 EUR", "admob_sdk 2.5 EUR"),
            Adjust.adRevenues.map { "${it.source} ${it.revenue} ${it.currency}" }
        )

        // With the cheat menu on, both ads still show, bringing the shown count to 4, yet Adjust
        // gets no new revenue.
        assertResolved(call("GameStateWriterPlugin", "cheatMenuStatusChange", """{"cheatCode":true}"""))
        showAd("Interstitial", "inter-unit")
        showAd("RewardVideoAd", "rewarded-unit")
        page.waitFor { FullScreenAd.shownAdUnitIds.takeIf { it.size == 4 } }
        assertEquals(4, FullScreenAd.shownAdUnitIds.size)
        assertEquals(2, Adjust.adRevenues.size)
    }

    @Test
    fun `consent loaded at start, then given through the form, reaches every ad network`() {
        val page = start()
        val consentInformation = UserMessagingPlatform.getConsentInformation(page.activity)
        // Consent starts as required, before the form has been loaded.
        assertEquals(ConsentStatus.REQUIRED, consentInformation.consentStatus)
        // The form loads, and asking for consent then resolves as accepted.
        assertTrue(assertResolved(call("PrivacyConsentPlugin", "tryLoadConsentForm")).getBoolean("data"))
        assertTrue(assertResolved(call("PrivacyConsentPlugin", "tryGetPrivacyConsent")).getBoolean("accepted"))
        assertTrue(consentInformation.canRequestAds())
        assertNetworksTold(true)
    }

    @Test
    fun `a consent form that fails rejects and tells every ad network no consent`() {
        // The form fails with this message, which the rejection must carry.
        System.setProperty("ump.formError", "The form could not be shown.")
        start()
        assertRejected("The form could not be shown.", call("PrivacyConsentPlugin", "tryGetPrivacyConsent"))
        assertNetworksTold(false)
    }

    /**
     * One consent value is checked against every network: booleans equal it or its negation,
     * numeric flags use 1 or 0, and the us_privacy value is one of two fixed strings.
     */
    private fun assertNetworksTold(consent: Boolean) {
        val bit = if (consent) "1" else "0"
        assertEquals(consent, AppLovinPrivacySettings.hasUserConsent)
        assertEquals(!consent, AppLovinPrivacySettings.doNotSell)
        assertEquals(if (consent) 1 else 0, MBridgeSDKFactory.getMBridgeSDK().consentStatus)
        assertEquals(!consent, MBridgeSDKFactory.getMBridgeSDK().doNotTrackStatus)
        assertEquals(consent, VunglePrivacySettings.gdprStatus)
        assertEquals(consent, VunglePrivacySettings.ccpaStatus)
        assertEquals(consent, IronSource.consent)
        // do_not_sell is stored as the text "true" or "false".
        assertEquals(mapOf("do_not_sell" to "${!consent}"), IronSource.metaData)
        assertEquals(mapOf("gdpr.consent" to consent, "privacy.consent" to consent), MetaData.committed)
        assertEquals(
            mapOf("gdpr" to bit, "us_privacy" to if (consent) "1NN-" else "1NY-"),
            Chartboost.dataUseConsents.mapValues { it.value.consent }
        )
        val adColony = AdColonyMediationAdapter.getAppOptions()
        assertEquals(mapOf("GDPR" to consent, "CCPA" to consent), adColony.privacyFrameworkRequired)
        assertEquals(mapOf("GDPR" to bit, "CCPA" to bit), adColony.privacyConsentStrings)
        assertEquals(consent, FacebookSdk.advertiserIDCollectionEnabled)
    }

    @Test
    fun `Adjust starts with the app, follows the activity and answers the page's calls, also on a later launch`() {
        val app = RuntimeEnvironment.getApplication()
        // Adjust is configured when the application is created, before any activity, with the
        // Facebook app id from resources.
        assertEquals(app.getString(R.string.facebook_app_id), Adjust.config!!.fbAppId)
        // The counts are global and earlier tests may have raised them, so only increases are
        // compared.
        val resumes = Adjust.resumeCount
        val pauses = Adjust.pauseCount
        val page = start()
        assertEquals(resumes + 1, Adjust.resumeCount)
        page.pause()
        assertEquals(pauses + 1, Adjust.pauseCount)
        page.resume()
        assertEquals(resumes + 2, Adjust.resumeCount)

        val attribution = assertResolved(call("AdjustPlugin", "getAttribution"))
        Adjust.getAttribution()!!.run {
            // The answer carries the four attribution fields with the values Adjust reports.
            assertEquals(listOf(trackerToken, trackerName, network, adid),
                listOf("trackerToken", "trackerName", "network", "adid").map { attribution.getString(it) })
        }

        // The template takes the event token; an empty token is rejected just like a missing one.
        val purchase = """{"eventToken":"%s","productId":"coins_100","price":1.99,"currency":"EUR"}"""
        assertResolved(call("AdjustPlugin", "trackPurchaseEvent", purchase.format("pur123")))
        assertRejected("AdjustEventTokenNotFound", call("AdjustPlugin", "trackPurchaseEvent", purchase.format("")))
        assertResolved(call("AdjustPlugin", "trackFunnelEvent", """{"eventToken":"fun123"}"""))
        assertRejected("AdjustEventTokenNotFound", call("AdjustPlugin", "trackFunnelEvent"))
        // A funnel event has no product, revenue or currency, so those print as null.
        assertEquals(
            listOf("pur123 coins_100 1.99 EUR", "fun123 null null null"),
            Adjust.events.map { "${it.eventToken} ${it.productId} ${it.revenue} ${it.currency}" }
        )

        // A later launch: the attribution is known and unchanged, so Adjust reports no change.
        page.close()
        (app as MainApplication).onCreate()
        // Running the application's onCreate again after close restarts Koin and Adjust as a new
        // launch would; the attribution answer must then equal the first exactly.
        start()
        assertEquals(attribution.toString(), assertResolved(call("AdjustPlugin", "getAttribution")).toString())
    }

    @Test
    fun `retention events go to Adjust under their own tokens`() {
        val tracker = AdjustRetentionEventTracker()
        RetentionEvent.entries.forEach { tracker.trackEvent(it) }
        tracker.trackEvent(UniqueReturnEvent.D1)
        // One token per general retention event, in entry order, then the unique return token.
        assertEquals(listOf("sa72oh", "csjtj9", "xjsr7j", "p34i98"), Adjust.events.map { it.eventToken })
    }
}
