// Stand-in for Play in-app update InstallStateUpdatedListener: receives install progress reports.
package com.google.android.play.core.install

fun interface InstallStateUpdatedListener {
    fun onStateUpdate(state: InstallState)
}
