// Stand-in for Google Play services Status: a status code, an optional message and, when the user
// can fix the failure, the screen that resolves it.
package com.google.android.gms.common.api

import android.app.Activity
import android.app.PendingIntent

class Status(
    val statusCode: Int,
    val statusMessage: String? = null,
    private val resolution: PendingIntent? = null
) {
    fun hasResolution(): Boolean = resolution != null

    /**
     * Opens the resolution screen; its answer reaches the activity's onActivityResult with
     * requestCode. Does nothing when there is no resolution, as the real one does.
     */
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        val pendingIntent = resolution ?: return
        activity.startIntentSenderForResult(pendingIntent.intentSender, requestCode, null, 0, 0, 0)
    }
}
