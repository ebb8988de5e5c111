// Stand-in for the device's Play Store as in-app update sees it: the update it offers and how far
// that update's download and install have got. It lives for the process. An update is offered by
// the system property playupdate.availableVersionCode (its version code) or a test's offerUpdate
// call; none otherwise. Progress reports reach the registered listeners on the main thread.
package com.google.android.play.core.appupdate

import android.os.Handler
import android.os.Looper
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.CopyOnWriteArrayList

object PlayUpdateStore {
    const val VERSION_CODE_PROPERTY = "playupdate.availableVersionCode"

    /** The size the stand-in's update download reports. */
    const val UPDATE_SIZE_BYTES = 4L * 1024 * 1024

    internal val listeners = CopyOnWriteArrayList<InstallStateUpdatedListener>()

    /** The version code of the offered update; 0 when none is offered. */
    @Volatile
    var offeredVersionCode: Int = versionCodeFromSetting()
        private set

    /** How far the offered update has got (an InstallStatus value). */
    @Volatile
    var installStatus: Int = InstallStatus.UNKNOWN
        private set

    /**
     * Offers an update with this version code, not yet downloaded.
     */
    @Synchronized
    fun offerUpdate(versionCode: Int) {
        offeredVersionCode = versionCode
        installStatus = InstallStatus.UNKNOWN
    }

    /**
     * Back to the state of a fresh start: the update of the setting, if any, and no listeners.
     */
    @Synchronized
    fun reset() {
        offeredVersionCode = versionCodeFromSetting()
        installStatus = InstallStatus.UNKNOWN
        listeners.clear()
    }

    @Synchronized
    internal fun appUpdateInfo(): AppUpdateInfo {
        val available = offeredVersionCode != 0 && installStatus != InstallStatus.INSTALLED
        return AppUpdateInfo(
            offeredVersionCode,
            if (available) UpdateAvailability.UPDATE_AVAILABLE else UpdateAvailability.UPDATE_NOT_AVAILABLE,
            installStatus
        )
    }

    /**
     * Downloads the offered update unless its download has already started.
     */
    @Synchronized
    internal fun startDownload() {
        if (installStatus != InstallStatus.UNKNOWN) return
        installStatus = InstallStatus.PENDING
        report(InstallStatus.PENDING, 0)
        report(InstallStatus.DOWNLOADING, 0)
        report(InstallStatus.DOWNLOADED, UPDATE_SIZE_BYTES)
    }

    /**
     * Installs the downloaded update; false when none has downloaded.
     */
    @Synchronized
    internal fun startInstall(): Boolean {
        if (installStatus != InstallStatus.DOWNLOADED) return false
        installStatus = InstallStatus.INSTALLING
        report(InstallStatus.INSTALLING, UPDATE_SIZE_BYTES)
        report(InstallStatus.INSTALLED, UPDATE_SIZE_BYTES)
        return true
    }

    private fun report(status: Int, bytesDownloaded: Long) {
        Handler(Looper.getMainLooper()).post {
            synchronized(this) { installStatus = status }
            val state = InstallState(status, bytesDownloaded, UPDATE_SIZE_BYTES)
            listeners.forEach { it.onStateUpdate(state) }
        }
    }

    private fun versionCodeFromSetting(): Int = System.getProperty(VERSION_CODE_PROPERTY)?.toInt() ?: 0
}
