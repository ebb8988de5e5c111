/*
 * Stops the three native startup traces as their milestones finish. Remote config stops when its
 * values request completes, and persistence restore and authentication stop through listener
 * callbacks. Each stopTrace here throws if startAllTraces has not run yet.
 */
package com.dordalix.solitairehomestory.plugin.analytics

import com.dordalix.solitairehomestory.plugin.listener.FirebasePersistenceStatusListener
import com.dordalix.solitairehomestory.plugin.listener.FirebasePlayGamesAuthStatusListener
import com.dordalix.solitairehomestory.plugin.remoteConfig.RemoteConfig

class StartupAnalyticsStatusListener(
    private val startupAnalytics: StartupAnalytics,
    remoteConfig: RemoteConfig,
) : FirebasePersistenceStatusListener, FirebasePlayGamesAuthStatusListener {
    init {
        // The handler ignores both of its arguments, so the trace stops whatever the outcome of
        // the request.
        remoteConfig.getRemoteConfigValues().handle { _, _ ->
            startupAnalytics.stopTrace(StartupAnalytics.TraceType.RemoteConfigFinished)
        }
    }

    override fun onRestoreComplete() {
        startupAnalytics.stopTrace(StartupAnalytics.TraceType.PersistenceRestoreFinished)
    }

    override fun onAuthenticationComplete() {
        startupAnalytics.stopTrace(StartupAnalytics.TraceType.AuthenticationFinished)
    }
}
