/*
 * Drives the Google Play flexible in-app update flow. checkAppUpdateAvailable creates the
 * AppUpdateManager and asks Play for update info. When an update is available for a version not
 * yet offered, it starts the update dialog through the caller's result launcher and stores that
 * version code in SyncStorage, so each version is offered once. A listener kept in a field logs
 * download progress, tells inAppUpdateDownloadListener when the download is done, and unregisters
 * itself on install, failure or cancel. onResume re-reports a finished download and resumes a flow
 * already in progress, and installUpdate finishes the install; checkAppUpdateAvailable must run
 * first because both use the manager it sets.
 */
package com.dordalix.solitairehomestory.plugin.inappupdate

import android.app.Activity
import android.content.IntentSender.SendIntentException
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dordalix.solitairehomestory.service.storage.SyncStorage
import org.koin.core.component.KoinComponent

class InAppUpdate(
    private val syncStorage: SyncStorage,
    var inAppUpdateDownloadListener: InAppUpdateDownloadListener? = null
) : KoinComponent {
    /**
     * Set only by checkAppUpdateAvailable; onResume, installUpdate and unregisterListener read it
     * and throw UninitializedPropertyAccessException if they run before that.
     */
    private lateinit var appUpdateManager: AppUpdateManager

    /**
     * One listener instance is kept in a field so the same object given to registerListener can
     * later be given to unregisterListener.
     */
    private val appUpdatedListener = InstallStateUpdatedListener { state ->
        when (state.installStatus()) {
            InstallStatus.DOWNLOADING -> {
                // Logs progress as a percentage, e.g. 25 of 100 bytes gives 25.0; converting to
                // Double first keeps Long division from truncating the ratio to zero.
                Log.d(
                    TAG,
                    "downloaded: ${state.bytesDownloaded().toDouble() / state.totalBytesToDownload() * 100}"
                )
            }

            InstallStatus.DOWNLOADED -> {
                // Tells the caller the update is ready; it is not installed until installUpdate
                // calls completeUpdate.
                inAppUpdateDownloadListener?.onInAppUpdateDownloadComplete()
            }

            InstallStatus.INSTALLED, InstallStatus.FAILED, InstallStatus.CANCELED -> {
                // Once the update is installed, has failed or was cancelled, progress events are
                // no longer needed.
                unregisterListener()
            }

            else -> {
                Log.d(TAG, state.installStatus().toString())
            }
        }

    }

    fun checkAppUpdateAvailable(
        activity: Activity,
        handler: ActivityResultLauncher<IntentSenderRequest>
    ) {
        // A new manager bound to the given activity replaces any earlier one on every check.
        appUpdateManager = AppUpdateManagerFactory.create(activity)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            val version = appUpdateInfo.availableVersionCode()
            // Skips everything, even the availability check, when the stored version code equals
            // the one Play reports, e.g. stored 42 and available 42; a newer version 43 is offered
            // again.
            if (wasInAppUpdatePresentedFor(version)) return@addOnSuccessListener
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                try {
                    val flowType = AppUpdateType.FLEXIBLE
                    // The listener is added only when Play allows the flexible type, but the flow
                    // is started either way, and startUpdateFlowForResult reports whether it
                    // actually started.
                    val isFlexibleUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(flowType)
                    if (isFlexibleUpdateAllowed) {
                        appUpdateManager.registerListener(appUpdatedListener)
                    }
                    val isFlowStarted = appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        handler,
                        AppUpdateOptions.newBuilder(flowType).build()
                    )
                    // Saved only after the flow starts; if starting throws or the flow is not
                    // allowed, nothing is stored and the next check tries again.
                    if (isFlowStarted) syncStorage.saveInt(KEY_UPDATE_FOR_VERSION, version)
                } catch (exception: SendIntentException) {
                    FirebaseCrashlytics.getInstance().recordException(exception)
                }
            }
        }
    }

    private fun unregisterListener() {
        appUpdateManager.unregisterListener(appUpdatedListener)
    }

    fun onResume(handler: ActivityResultLauncher<IntentSenderRequest>) {
        // Queries Play again on each resume, so a download that finished while the app was in the
        // background is still reported.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            // Report an already downloaded update on resume
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                inAppUpdateDownloadListener?.onInAppUpdateDownloadComplete()
            }
            try {
                // This availability means an update flow begun earlier is still running, so the
                // flexible flow is shown again with the same launcher; its result is not saved to
                // storage here.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        handler,
                        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                    )
                }
            } catch (exception: SendIntentException) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }
    }

    private fun wasInAppUpdatePresentedFor(version: Int): Boolean {
        return syncStorage.getInt(KEY_UPDATE_FOR_VERSION) == version
    }

    fun installUpdate() {
        // Installs an update that has finished downloading; call it after
        // onInAppUpdateDownloadComplete has fired.
        appUpdateManager.completeUpdate()
    }

    companion object {
        const val TAG = "InAppUpdate"
        /**
         * Storage key for the version code of the last update flow shown to the user.
         */
        const val KEY_UPDATE_FOR_VERSION = "inAppUpdatePresentForVersion"
    }
}
