/*
 * A Koin component that gets an AdjustInstaller, SyncStorage and Gson by injection and defines a
 * private storage key constant.
 */
package com.dordalix.solitairehomestory.plugin.adjust

import com.google.gson.Gson
import com.dordalix.solitairehomestory.service.storage.SyncStorage
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AdjustAttribution: KoinComponent {
    private val adjustInstaller: AdjustInstaller by inject()
    private val syncStorage: SyncStorage by inject()
    private val gson: Gson by inject()

    companion object {
        private const val KEY_ATTRIBUTION = "KEY_ATTRIBUTION"
    }
}
