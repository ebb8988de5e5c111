// Stand-in for Play in-app update AppUpdateManager: asks the device's store (PlayUpdateStore) about
// an update, starts its flow through the app's launcher and installs it once downloaded.
package com.google.android.play.core.appupdate

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.install.InstallStateUpdatedListener

class AppUpdateManager internal constructor(private val context: Context) {

    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Tasks.forResult(PlayUpdateStore.appUpdateInfo())

    fun registerListener(listener: InstallStateUpdatedListener) {
        PlayUpdateStore.listeners.add(listener)
    }

    fun unregisterListener(listener: InstallStateUpdatedListener) {
        PlayUpdateStore.listeners.remove(listener)
    }

    /**
     * Shows the store's update screen through the launcher, then the download starts; its progress
     * reaches the registered listeners. False when the info does not allow this kind of flow.
     */
    fun startUpdateFlowForResult(
        appUpdateInfo: AppUpdateInfo,
        activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>,
        options: AppUpdateOptions
    ): Boolean {
        if (!appUpdateInfo.isUpdateTypeAllowed(options.appUpdateType())) return false
        val updateScreen = Intent(ACTION_UPDATE_FLOW).setPackage(context.packageName)
        val pendingIntent = PendingIntent.getActivity(context, 0, updateScreen, PendingIntent.FLAG_IMMUTABLE)
        activityResultLauncher.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
        PlayUpdateStore.startDownload()
        return true
    }

    /**
     * Installs a downloaded update; fails when there is none.
     */
    fun completeUpdate(): Task<Void?> =
        if (PlayUpdateStore.startInstall()) {
            Tasks.forResult(null)
        } else {
            Tasks.forException(IllegalStateException("No downloaded update to install."))
        }

    companion object {
        const val ACTION_UPDATE_FLOW = "com.google.android.play.core.appupdate.UPDATE_FLOW"
    }
}
