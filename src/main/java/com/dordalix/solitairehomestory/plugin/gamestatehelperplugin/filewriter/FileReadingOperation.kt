package com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.filewriter

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import java.util.concurrent.CompletableFuture

/**
 * Interface defining the operation for reading a file.
 */
interface FileReadingOperation {

    /**
     * Reads a file using the provided file picker launcher.
     *
     * @param filePickerLauncher The file picker launcher used to select the file to read.
     * @return A CompletableFuture representing the asynchronous operation. The future completes with the file content as a String upon successful reading.
     */
    fun readFile(filePickerLauncher: ActivityResultLauncher<Intent>): CompletableFuture<String>

    /**
     * Handles the result of the activity launched for reading a file.
     *
     * @param activity The Activity that launched the file reading operation.
     * @param data The ActivityResult Intent representing the result.
     * @param resultCode The result code returned by the launched activity.
     */

    fun handleActivityResult(activity: Activity, data: Intent?, resultCode: Int)

}
