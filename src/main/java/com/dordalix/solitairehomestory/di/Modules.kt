/*
 * Builds the app's Koin dependency graph: one module declares how each plugin and service is
 * constructed, and initDI starts the container with the Application as its Android context. Each
 * get() argument is resolved by the constructor parameter's type when that bean is first
 * requested, not at startup, so a missing definition surfaces only then. Calls to
 * androidApplication() and androidContext() need the context registered by initDI, so initDI must
 * run before anything is injected.
 */
package com.dordalix.solitairehomestory.di

import android.app.Application
import com.google.gson.Gson
import com.dordalix.solitairehomestory.helper.isDebuggable
import com.dordalix.solitairehomestory.plugin.FirebaseManager
import com.dordalix.solitairehomestory.plugin.adjust.AdjustAdRevenueTracker
import com.dordalix.solitairehomestory.plugin.adjust.AdjustAttribution
import com.dordalix.solitairehomestory.plugin.adjust.AdjustInstaller
import com.dordalix.solitairehomestory.plugin.adjust.AdjustRetentionEventTracker
import com.dordalix.solitairehomestory.plugin.adjust.eventtracker.AdjustEventTracker
import com.dordalix.solitairehomestory.plugin.adjust.eventtracker.EventTracker
import com.dordalix.solitairehomestory.plugin.ads.AdRevenueTracker
import com.dordalix.solitairehomestory.plugin.ads.GoogleAdMob
import com.dordalix.solitairehomestory.plugin.analytics.StartupAnalytics
import com.dordalix.solitairehomestory.plugin.analytics.StartupAnalyticsStatusListener
import com.dordalix.solitairehomestory.plugin.analyticsEvent.AnalyticEventTracker
import com.dordalix.solitairehomestory.plugin.analyticsEvent.impl.FirebaseAnalyticEventTracker
import com.dordalix.solitairehomestory.plugin.apprating.AppRating
import com.dordalix.solitairehomestory.plugin.auth.FirebasePlayGamesAuth
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.CheatStatusReader
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.CheatStatusWriter
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.filewriter.FileReadingOperation
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.filewriter.FileWritingOperation
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.impl.GameStateContainer
import com.dordalix.solitairehomestory.plugin.inappupdate.InAppUpdate
import com.dordalix.solitairehomestory.plugin.listener.FirebasePersistenceStatusListener
import com.dordalix.solitairehomestory.plugin.listener.FirebasePlayGamesAuthStatusListener
import com.dordalix.solitairehomestory.plugin.logging.NativeJSErrorLogger
import com.dordalix.solitairehomestory.plugin.persistence.FirebasePersistence
import com.dordalix.solitairehomestory.plugin.persistence.batchoperation.BatchOperation
import com.dordalix.solitairehomestory.plugin.persistence.batchoperation.FirebaseBatchWriteHandler
import com.dordalix.solitairehomestory.plugin.persistence.progressverification.FirebaseProgressVerification
import com.dordalix.solitairehomestory.plugin.persistence.progressverification.ProgressVerification
import com.dordalix.solitairehomestory.plugin.persistence.scheduler.OperationScheduler
import com.dordalix.solitairehomestory.plugin.persistence.scheduler.TimerScheduler
import com.dordalix.solitairehomestory.plugin.privacy.PrivacyConsent
import com.dordalix.solitairehomestory.plugin.remoteConfig.RemoteConfig
import com.dordalix.solitairehomestory.plugin.remoteConfig.impl.FirebaseRemoteConfig
import com.dordalix.solitairehomestory.plugin.retention.RetentionCalculator
import com.dordalix.solitairehomestory.plugin.retention.RetentionEventTracker
import com.dordalix.solitairehomestory.plugin.retention.impl.SimpleRetentionCalculator
import com.dordalix.solitairehomestory.plugin.splash.ImageSplashScreen
import com.dordalix.solitairehomestory.service.filemanager.FileReadingManager
import com.dordalix.solitairehomestory.service.filemanager.FileWritingManager
import com.dordalix.solitairehomestory.service.filemanager.filepicker.FilePicker
import com.dordalix.solitairehomestory.service.startup.StartupCounter
import com.dordalix.solitairehomestory.service.startup.impl.SyncStorageStartupCounter
import com.dordalix.solitairehomestory.service.storage.SyncStorage
import com.dordalix.solitairehomestory.service.storage.impl.SharedPreferenceStorage
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Holds the module privately; callers only reach the graph through initDI.
 */
object Modules {
    /**
     * Declarations are lazy singletons unless marked otherwise, so their order in this block does
     * not matter for the get() calls between them.
     */
    private val main = module {
        single { StartupAnalytics() }

        single { AdjustInstaller(androidApplication()) }
        single { FirebasePlayGamesAuth() }

        single { FirebasePersistence() }
        // The four get() calls are filled by type from other definitions in this module, and
        // FirebaseManager shares those same single instances with every other consumer.
        single { FirebaseManager(get(), get(), get(), get()) }

        // A typed single is registered under the interface only, so injection must ask for
        // RemoteConfig rather than the implementing class; the same holds for every single<...>
        // below.
        single<RemoteConfig> { FirebaseRemoteConfig() }
        single { GoogleAdMob(get()) }
        single { PrivacyConsent() }
        single<AdRevenueTracker> { AdjustAdRevenueTracker() }
        // binds adds two extra lookup types for the one instance, so a request for either listener
        // interface or for the class itself returns the same object.
        single { StartupAnalyticsStatusListener(get(), get()) } binds arrayOf(
            FirebasePersistenceStatusListener::class,
            FirebasePlayGamesAuthStatusListener::class
        )

        // Backs SyncStorageStartupCounter and, through its get() arguments, any other bean here
        // that asks for SyncStorage.
        single<SyncStorage> { SharedPreferenceStorage(androidApplication()) }

        single<RetentionCalculator> { SimpleRetentionCalculator(get(), get(), get()) }
        single<RetentionEventTracker> { AdjustRetentionEventTracker() }

        single { ImageSplashScreen() }
        single<AnalyticEventTracker> { FirebaseAnalyticEventTracker(androidApplication()) }

        single { AppRating() }
        single { AdjustAttribution() }
        single { Gson() }
        // The debuggable flag is read once, when the logger is first created, and stays fixed for
        // the life of that single.
        single { NativeJSErrorLogger(androidApplication().isDebuggable()) }

        single { InAppUpdate(get()) }
        single<EventTracker> { AdjustEventTracker() }

        single<StartupCounter> { SyncStorageStartupCounter(get()) }

        single<OperationScheduler> { TimerScheduler() }
        single<BatchOperation> { FirebaseBatchWriteHandler(get()) }
        single<ProgressVerification> { FirebaseProgressVerification(get()) }
        // Because reader and writer resolve to one GameStateContainer, a cheat status written
        // through CheatStatusWriter is visible to every CheatStatusReader.
        single { GameStateContainer() } binds arrayOf(CheatStatusReader::class, CheatStatusWriter::class)

        single<FileReadingOperation> { FileReadingManager(get()) }
        single<FileWritingOperation> { FileWritingManager(androidContext()) }
        // factory yields a new FilePicker on every injection, so no picker state is shared between
        // callers.
        factory { FilePicker() }
    }

    /**
     * Meant to be called once with the Application; startKoin sets up the global container, and
     * the module becomes resolvable only after this returns.
     */
    fun initDI(context: Application) {
        startKoin {
            androidContext(context)
            // Adds the main module to the container being started, making every definition above
            // available for injection.
            loadKoinModules(main)
        }
    }
}
