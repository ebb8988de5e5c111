// Stand-in for Play in-app update AppUpdateOptions: the kind of flow to start.
package com.google.android.play.core.appupdate

class AppUpdateOptions private constructor(private val appUpdateType: Int) {

    fun appUpdateType(): Int = appUpdateType

    class Builder internal constructor(private val appUpdateType: Int) {
        fun build(): AppUpdateOptions = AppUpdateOptions(appUpdateType)
    }

    companion object {
        fun newBuilder(appUpdateType: Int): Builder = Builder(appUpdateType)
    }
}
