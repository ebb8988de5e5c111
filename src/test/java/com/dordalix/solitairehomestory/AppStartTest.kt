/*
 * Starts the app and checks that it reaches resumed with every expected plugin registered on the
 * bridge. Each plugin is probed with addListener and no options, because that answer tells a
 * registered plugin from an unknown one.
 */
package com.dordalix.solitairehomestory

import com.dordalix.solitairehomestory.host.PageHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * One host per test instance, closed after the test.
     */
    private val host = PageHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun `the app starts resumed with the thirteen plugins reachable through the bridge`() {
        host.start()

        assertTrue(host.activity.isResumed)
        val plugins = listOf(
            "GoogleAdMobPlugin", "StartupAnalyticsPlugin", "FirebasePlayGamesAuthPlugin",
            "FirebasePersistencePlugin", "InAppPurchasePlugin", "RemoteConfigPlugin",
            "SplashScreenPlugin", "AppRatingPlugin", "AnalyticEventTrackerPlugin",
            "PrivacyConsentPlugin", "NativeJSErrorLoggerPlugin", "AdjustPlugin", "GameStateWriterPlugin"
        )
        // Each plugin answers its base method: a registered plugin rejects the missing event name,
        // where an unknown one would be "not implemented".
        plugins.forEach { pluginId ->
            val answer = host.call(pluginId, "addListener")
            // The plugin id is the failure message, so a failing check names the plugin.
            assertEquals(pluginId, "eventName is required", answer.getJSONObject("error").getString("message"))
        }
    }
}
