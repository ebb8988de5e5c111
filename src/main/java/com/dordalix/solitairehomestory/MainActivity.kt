/*
 * Hosts the game's Capacitor web view and wires native services into it at launch. Injected
 * services are resolved lazily on first use. onCreate counts the start, begins startup traces,
 * registers the JavaScript-facing plugins and builds the bridge. It then starts Firebase, Play
 * Games, remote config, retention, consent and update checks. The lifecycle callbacks re-hide the
 * system bars, attach the error logger to the bridge only between onResume and onPause, and pass
 * activity results on to the Firebase manager.
 */
package com.dordalix.solitairehomestory

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import com.getcapacitor.BridgeActivity
import com.google.android.gms.games.PlayGamesSdk
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.crashlytics
import com.dordalix.solitairehomestory.helper.ErrorHandlerWebViewClient
import com.dordalix.solitairehomestory.helper.applyPadding
import com.dordalix.solitairehomestory.helper.enableImmersiveViewForWindow
import com.dordalix.solitairehomestory.helper.hideSystemBar
import com.dordalix.solitairehomestory.plugin.FirebaseManager
import com.dordalix.solitairehomestory.plugin.adjust.AdjustPlugin
import com.dordalix.solitairehomestory.plugin.ads.GoogleAdMobPlugin
import com.dordalix.solitairehomestory.plugin.analytics.StartupAnalytics
import com.dordalix.solitairehomestory.plugin.analytics.StartupAnalyticsPlugin
import com.dordalix.solitairehomestory.plugin.analyticsEvent.AnalyticEventTrackerPlugin
import com.dordalix.solitairehomestory.plugin.apprating.AppRatingPlugin
import com.dordalix.solitairehomestory.plugin.auth.FirebasePlayGamesAuthPlugin
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.GameStateWriterPlugin
import com.dordalix.solitairehomestory.plugin.iap.InAppPurchasePlugin
import com.dordalix.solitairehomestory.plugin.inappupdate.InAppUpdate
import com.dordalix.solitairehomestory.plugin.inappupdate.InAppUpdateDownloadListener
import com.dordalix.solitairehomestory.plugin.logging.NativeJSErrorLogger
import com.dordalix.solitairehomestory.plugin.logging.NativeJSErrorLoggerPlugin
import com.dordalix.solitairehomestory.plugin.persistence.FirebasePersistencePlugin
import com.dordalix.solitairehomestory.plugin.privacy.PrivacyConsent
import com.dordalix.solitairehomestory.plugin.privacy.PrivacyConsentPlugin
import com.dordalix.solitairehomestory.plugin.remoteConfig.RemoteConfig
import com.dordalix.solitairehomestory.plugin.remoteConfig.RemoteConfigPlugin
import com.dordalix.solitairehomestory.plugin.retention.RetentionCalculator
import com.dordalix.solitairehomestory.plugin.splash.ImageSplashScreen
import com.dordalix.solitairehomestory.plugin.splash.SplashScreenPlugin
import com.dordalix.solitairehomestory.service.startup.StartupCounter
import org.koin.android.ext.android.inject
import org.koin.core.component.KoinComponent

/**
 * Implements KoinComponent alongside the Android inject delegates, so the service fields below
 * resolve from the Koin graph when first read.
 */
class MainActivity : BridgeActivity(), KoinComponent {

    private val startupAnalytics: StartupAnalytics by inject()
    private val firebaseManager: FirebaseManager by inject()
    private val remoteConfig: RemoteConfig by inject()
    private val retentionCalculator: RetentionCalculator by inject()
    private val splashScreen: ImageSplashScreen by inject()
    private val nativeJSErrorLogger: NativeJSErrorLogger by inject()
    private val inAppUpdate: InAppUpdate by inject()
    private val startupCounter: StartupCounter by inject()
    private val privacyConsent: PrivacyConsent by inject()

    /**
     * Registered as a field initializer because AndroidX requires result launchers to exist before
     * the activity reaches STARTED. Any result other than RESULT_OK, including a user cancel, only
     * logs a message.
     */
    private val inAppUpdateActivityResultLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode != RESULT_OK) {
                Log.d("InAppUpdate", "App Update failed, please try again on the next app launch.")
            }
        }

    /**
     * Steps before super.onCreate run before the Capacitor bridge exists; steps after it can use
     * bridge and the view hierarchy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The counter is bumped first, so this launch is included when the later startup steps
        // run.
        startupCounter.incrementStartupCount()
        startupAnalytics.startAllTraces()
        // FLAG_FULLSCREEN is passed as both value and mask, which sets just that flag and leaves
        // the others unchanged.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Lets content draw behind the system bars; padding must then be applied by hand, as the
        // snackbar does below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Capacitor plugins must be registered before super.onCreate builds the bridge; a class
        // missing here cannot be called from JavaScript.
        registerPlugins(
            listOf(
                GoogleAdMobPlugin::class.java,
                StartupAnalyticsPlugin::class.java,
                FirebasePlayGamesAuthPlugin::class.java,
                FirebasePersistencePlugin::class.java,
                InAppPurchasePlugin::class.java,
                RemoteConfigPlugin::class.java,
                SplashScreenPlugin::class.java,
                AppRatingPlugin::class.java,
                AnalyticEventTrackerPlugin::class.java,
                PrivacyConsentPlugin::class.java,
                NativeJSErrorLoggerPlugin::class.java,
                AdjustPlugin::class.java,
                GameStateWriterPlugin::class.java
            )
        )

        super.onCreate(savedInstanceState)

        // Runs after super.onCreate so that the content view exists when the window is changed.
        window.enableImmersiveViewForWindow()
        // Both IDs come from Capacitor's layout, so they resolve only after the bridge has
        // inflated its views.
        splashScreen.configure(
            findViewById(com.getcapacitor.android.R.id.splash_screen_image_view),
            findViewById(com.getcapacitor.android.R.id.webview_overlay)
        )
        // Crashlytics needs a default FirebaseApp, so initialization must come before the next
        // line.
        FirebaseApp.initializeApp(this)
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)
        PlayGamesSdk.initialize(this)
        firebaseManager.initialize(this)
        remoteConfig.fetchRemoteConfigValues(this)
        retentionCalculator.processRetention()

        privacyConsent.tryLoadConsentInformation(this)
        inAppUpdate.checkAppUpdateAvailable(this, inAppUpdateActivityResultLauncher)
        // The listener is assigned after the update check has started. The download-complete
        // callback therefore reaches the install prompt only if it fires after this assignment.
        inAppUpdate.inAppUpdateDownloadListener =
            object : InAppUpdateDownloadListener {
                override fun onInAppUpdateDownloadComplete() {
                    popupSnackBarForInstallUpdate()
                }
            }
        // Override web view client to handle error pages
        bridge.webView.webViewClient = ErrorHandlerWebViewClient(bridge)
    }

    /**
     * System bars are hidden again each time the window regains focus, not just once at launch.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            window.hideSystemBar()
        }
    }

    /**
     * Disconnecting here and reconnecting in onResume keeps the logger attached only while the
     * activity is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        nativeJSErrorLogger.disconnect(bridge)
    }

    override fun onResume() {
        super.onResume()
        nativeJSErrorLogger.connectToBridge(bridge, supportFragmentManager)
        inAppUpdate.onResume(inAppUpdateActivityResultLauncher)
    }

    /**
     * With LENGTH_INDEFINITE the snackbar stays visible until it is dismissed or its Restart
     * action, which calls installUpdate, is tapped.
     */
    private fun popupSnackBarForInstallUpdate() {
        val snackbar =
            Snackbar.make(
                window.decorView,
                R.string.message_update_downloaded,
                Snackbar.LENGTH_INDEFINITE,
            )
        snackbar.setAction(R.string.title_restart) { inAppUpdate.installUpdate() }
        // newTheme() returns an empty theme, so the color resolves without the activity theme's
        // attributes.
        snackbar.setActionTextColor(
            resources.getColor(R.color.snackbar_action_button_color, resources.newTheme()),
        )
        // Needed because the window draws behind the system bars, and the snackbar could otherwise
        // sit under the navigation bar.
        snackbar.view.applyPadding()
        snackbar.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // super runs first so Capacitor and fragments see the result before the Firebase manager
        // handles it.
        firebaseManager.onActivityResult(requestCode, resultCode, data, this)
    }
}
