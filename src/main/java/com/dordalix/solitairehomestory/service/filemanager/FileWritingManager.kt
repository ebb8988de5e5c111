/*
 * Writes a string as a file in the app's external Documents folder and returns that File.
 */
package com.dordalix.solitairehomestory.service.filemanager

import android.content.Context
import android.os.Environment
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.filewriter.FileWritingOperation
import java.io.File

class FileWritingManager(private val context: Context) : FileWritingOperation {

    private class GetExternalFilesDirFailed : Exception()

    override fun writeFile(content: String, fileName: String): File {
        /**
         * getExternalFilesDir gives null when shared storage is unavailable, and then nothing is
         * written.
         */
        val fileDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: throw GetExternalFilesDirFailed()
        val file = File(fileDirectory, fileName)
        /**
         * outputStream replaces any existing file of that name, and use closes the stream even if
         * write throws.
         */
        file.outputStream().use {
            it.write(content.toByteArray())
        }
        return file
    }
}
