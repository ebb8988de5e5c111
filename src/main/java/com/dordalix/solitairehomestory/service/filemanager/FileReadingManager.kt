/*
 * Reads a user-chosen file by handing both halves of the picker round trip to one FilePicker:
 * readFile starts the pick and returns a future, and handleActivityResult, called when the picker
 * activity returns, completes that future.
 */
package com.dordalix.solitairehomestory.service.filemanager

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.filewriter.FileReadingOperation
import com.dordalix.solitairehomestory.service.filemanager.filepicker.FilePicker
import java.util.concurrent.CompletableFuture

class FileReadingManager(private val filePicker: FilePicker) : FileReadingOperation {
    override fun readFile(filePickerLauncher: ActivityResultLauncher<Intent>): CompletableFuture<String> {
        return filePicker.load(filePickerLauncher)
    }

    override fun handleActivityResult(activity: Activity, data: Intent?, resultCode: Int) {
        filePicker.activityResult(activity, data, resultCode)
    }
}
