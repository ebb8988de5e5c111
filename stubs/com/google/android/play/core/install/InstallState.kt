// Stand-in for Play in-app update InstallState: one progress report of an update's install.
package com.google.android.play.core.install

class InstallState internal constructor(
    private val installStatus: Int,
    private val bytesDownloaded: Long,
    private val totalBytesToDownload: Long
) {
    fun installStatus(): Int = installStatus

    fun bytesDownloaded(): Long = bytesDownloaded

    fun totalBytesToDownload(): Long = totalBytesToDownload
}
