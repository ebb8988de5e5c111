// Stand-in for Play in-app update AppUpdateInfo: what the store says about an update, at the
// moment it was asked.
package com.google.android.play.core.appupdate

import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateInfo internal constructor(
    private val availableVersionCode: Int,
    private val updateAvailability: Int,
    private val installStatus: Int
) {
    fun availableVersionCode(): Int = availableVersionCode

    fun updateAvailability(): Int = updateAvailability

    /**
     * Both kinds of flow are allowed while an update is available.
     */
    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean =
        updateAvailability == UpdateAvailability.UPDATE_AVAILABLE

    fun installStatus(): Int = installStatus
}
