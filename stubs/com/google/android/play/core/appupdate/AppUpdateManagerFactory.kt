// Stand-in for Play in-app update AppUpdateManagerFactory: makes the update manager.
package com.google.android.play.core.appupdate

import android.content.Context

object AppUpdateManagerFactory {
    fun create(context: Context): AppUpdateManager = AppUpdateManager(context.applicationContext)
}
