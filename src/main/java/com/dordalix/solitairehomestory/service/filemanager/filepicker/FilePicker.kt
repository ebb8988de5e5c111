/*
 * Lets the user pick a JSON document and reads its text into a future. load replaces the shared
 * future and launches the picker. The host then passes the activity result to activityResult,
 * which fails the future on a non-OK result or a missing URI, and otherwise reads the content. The
 * calls must pair in that order, because activityResult completes only the future from the latest
 * load.
 */
package com.dordalix.solitairehomestory.service.filemanager.filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.CompletableFuture

class FilePicker {
    private class FilePickerInvalidFileOrUserCancelled : Exception()
    private class FilePickerURIDataNotFound : Exception()

    private var readFileFuture: CompletableFuture<String> = CompletableFuture<String>()

    fun load(filePickerLauncher: ActivityResultLauncher<Intent>): CompletableFuture<String> {
        readFileFuture = CompletableFuture<String>()
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "application/json"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        filePickerLauncher.launch(intent)
        return readFileFuture
    }

    fun activityResult(activity: Activity, data: Intent?, resultCode: Int) {
        if (resultCode != Activity.RESULT_OK) {
            readFileFuture.completeExceptionally(FilePickerInvalidFileOrUserCancelled())
            return
        }
        val uri = data?.data
        if (uri == null) {
            readFileFuture.completeExceptionally(FilePickerURIDataNotFound())
            return
        }
        readFileContent(activity, uri)
    }

    private fun readFileContent(activity: Activity, uri: Uri) {
        var inputStream: InputStream? = null
        var reader: BufferedReader? = null
        val stringBuilder = StringBuilder()

        try {
            // A document that cannot be opened, or a null stream, fails the future below.
            inputStream = activity.contentResolver.openInputStream(uri)
            reader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // A newline follows every line, the last one included: a file holding "a\nb" gives
                // "a\nb\n".
                stringBuilder.append(line).append("\n")
            }
            readFileFuture.complete(stringBuilder.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            readFileFuture.completeExceptionally(e)
        } finally {
            // Closing the reader also closes the stream beneath it. The second close covers an
            // exception thrown before the reader was built.
            reader?.close()
            inputStream?.close()
        }
    }

}
