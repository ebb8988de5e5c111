/*
 * Starts the app by setting up Koin dependency injection, then installing Adjust.
 */
package com.dordalix.solitairehomestory

import android.app.Application
import com.dordalix.solitairehomestory.di.Modules
import com.dordalix.solitairehomestory.plugin.adjust.AdjustInstaller
import org.koin.android.ext.android.inject

class MainApplication : Application() {

    private val adjustInstaller: AdjustInstaller by inject()

    override fun onCreate() {
        super.onCreate()
        Modules.initDI(this)
        // The injected installer is resolved lazily, so it is only looked up here, after initDI
        // has run.
        adjustInstaller.installAdjust()
    }
}
