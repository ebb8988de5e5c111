/*
 * Counts launches in SyncStorage under a single integer key.
 */
package com.dordalix.solitairehomestory.service.startup.impl

import com.dordalix.solitairehomestory.service.startup.StartupCounter
import com.dordalix.solitairehomestory.service.storage.SyncStorage

class SyncStorageStartupCounter(private val syncStorage: SyncStorage) : StartupCounter {
    companion object {
        private const val KEY_STARTUP_COUNT = "KEY_STARTUP_COUNT"
    }

    override fun incrementStartupCount() {
        val startupCount: Int = syncStorage.getInt(KEY_STARTUP_COUNT)
        syncStorage.saveInt(KEY_STARTUP_COUNT, startupCount + 1)
    }

    override fun getStartupCount(): Int {
        return syncStorage.getInt(KEY_STARTUP_COUNT)
    }

    /**
     * True only when the count is exactly 1, so incrementStartupCount must run first on each
     * launch. If the key is missing and reads as 0, one increment gives 1 (true), and the next
     * launch gives 2 (false).
     */
    override fun isFirstStartup(): Boolean {
        return getStartupCount() == 1
    }

}
