// Stand-in for Play in-app update AppUpdateType: the kinds of update flow.
package com.google.android.play.core.install.model

object AppUpdateType {
    const val FLEXIBLE = 0
    const val IMMEDIATE = 1
}
