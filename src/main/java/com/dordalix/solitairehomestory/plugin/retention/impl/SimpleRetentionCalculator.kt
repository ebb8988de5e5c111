/*
 * Decides, from whole hours since a stored start time, which retention milestones to report, and
 * sets a SyncStorage flag for each one so it fires at most once. processRetention runs three
 * independent checks in order: windowed events go to RetentionEventTracker, while the D1 unique
 * return goes both to that tracker and to AnalyticEventTracker under separate flags. Nothing fires
 * between calls, so results depend on when processRetention is invoked.
 */
package com.dordalix.solitairehomestory.plugin.retention.impl

import com.dordalix.solitairehomestory.plugin.analyticsEvent.AnalyticEventTracker
import com.dordalix.solitairehomestory.plugin.retention.RetentionCalculator
import com.dordalix.solitairehomestory.plugin.retention.RetentionEvent
import com.dordalix.solitairehomestory.plugin.retention.RetentionEventTracker
import com.dordalix.solitairehomestory.plugin.retention.UniqueReturnEvent
import com.dordalix.solitairehomestory.plugin.retention.toFirebaseEventKey
import com.dordalix.solitairehomestory.service.storage.SyncStorage
import java.time.Duration
import java.time.LocalDateTime

class SimpleRetentionCalculator(
    private val syncStorage: SyncStorage,
    private val retentionEventTracker: RetentionEventTracker,
    private val analyticEventTracker: AnalyticEventTracker,
) : RetentionCalculator {

    companion object {
        const val KEY_INSTALLATION_DATETIME = "gameStartDateTime"
    }

    /**
     * Read once at construction, so elapsed time is always measured from this fixed value.
     */
    private val installationTime = syncStorage.getLocalDateTime(KEY_INSTALLATION_DATETIME, true)

    /**
     * Truncates: 23 hours 59 minutes counts as 23, so no D1 milestone is reached yet.
     */
    private fun getTimeElapsedHours() =
        Duration.between(installationTime, LocalDateTime.now()).toHours()

    override fun processRetention() {
        processGeneralRetentionEvent()
        processUniqueFirstReturnRetention()
        processFirebaseAnalyticFirstReturnRetention()
    }

    private fun processGeneralRetentionEvent() {
        RetentionEvent.entries.forEach { event ->
            val persistenceKey = getPersistenceKeyForEvent(event)
            if (syncStorage.getBool(persistenceKey)) return@forEach

            val range = event.range
            val timeElapsed = getTimeElapsedHours()

            // Inclusive window: at 30 hours only D1 matches; if no call lands within 24..48, the
            // windowed D1 event is never sent.
            if (timeElapsed in range) {
                retentionEventTracker.trackEvent(event)
                // Saved after tracking, so a throwing tracker leaves the event to be retried on
                // the next call.
                syncStorage.saveBool(persistenceKey, true)
            }
        }
    }

    private fun processUniqueFirstReturnRetention() {
        val event = UniqueReturnEvent.D1
        val persistenceKey = getPersistenceKeyForUniqueReturnEvent(event)
        if (syncStorage.getBool(persistenceKey)) return

        // No upper bound: a first call at 100 hours still reports this once.
        if (getTimeElapsedHours() >= event.value) {
            retentionEventTracker.trackEvent(event)
            syncStorage.saveBool(persistenceKey, true)
        }
    }

    private fun processFirebaseAnalyticFirstReturnRetention() {
        val event = UniqueReturnEvent.D1
        val persistenceKey = getPersistenceKeyForFirebaseAnalyticUniqueReturnEvent(event)
        // Separate key, so this log and the tracker call above deduplicate independently.
        if (syncStorage.getBool(persistenceKey)) return

        if (getTimeElapsedHours() >= event.value) {
            analyticEventTracker.logEvent(event.toFirebaseEventKey())
            syncStorage.saveBool(persistenceKey, true)
        }
    }



    /**
     * Renaming these strings orphans stored flags, so already reported events would fire again.
     */
    private fun getPersistenceKeyForEvent(retentionEvent: RetentionEvent) : String {
        return when (retentionEvent) {
            RetentionEvent.D1 -> "EventHasBeenProcessedPersistenceKey_D1"
            RetentionEvent.D3 -> "EventHasBeenProcessedPersistenceKey_D3"
            RetentionEvent.D7 -> "EventHasBeenProcessedPersistenceKey_D7"
        }
    }

    private fun getPersistenceKeyForUniqueReturnEvent(uniqueReturnEvent: UniqueReturnEvent) : String {
        return when(uniqueReturnEvent) {
            UniqueReturnEvent.D1 -> "UniqueReturnRetentionEventPersistenceKey_D1"
        }
    }

    private fun getPersistenceKeyForFirebaseAnalyticUniqueReturnEvent(uniqueReturnEvent: UniqueReturnEvent) : String {
        return when(uniqueReturnEvent) {
            UniqueReturnEvent.D1 -> "FirebaseAnalyticUniqueReturnRetentionEventPersistenceKey_D1"
        }
    }

}
