/*
 * Callback told when a flexible app update has finished downloading.
 */
package com.dordalix.solitairehomestory.plugin.inappupdate

interface InAppUpdateDownloadListener {
    fun onInAppUpdateDownloadComplete()
}
