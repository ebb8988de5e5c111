package com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.filewriter

import java.io.File

/**
 * Interface defining the operation for writing a file.
 */
interface FileWritingOperation {

    /**
     * Writes the given content to a file.
     *
     * @param content The content to be written to the file.
     * @param fileName The name of the file to be created.
     * @return The created file.
     *
     * @throws Exception If an error occurs during the file writing process.
     */
    @Throws(Exception::class)
    fun writeFile(content: String, fileName: String): File
}
