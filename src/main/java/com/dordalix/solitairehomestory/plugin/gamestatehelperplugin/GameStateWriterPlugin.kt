/*
 * Connects JavaScript calls to native cheat-status and saved-game handling. The collaborators come
 * from Koin through the injected fields. Export writes the JSON string it receives to a file and
 * opens a share chooser. Import hands the launcher registered in load to the file reader, then
 * returns the parsed JSON to JavaScript. The picker's result comes back through that launcher's
 * callback to handleActivityResult.
 */
package com.dordalix.solitairehomestory.plugin.gamestatehelperplugin

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.filewriter.FileReadingOperation
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.filewriter.FileWritingOperation

import java.io.File

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@CapacitorPlugin
class GameStateWriterPlugin : Plugin(), KoinComponent {
    private val cheatStatusWriter: CheatStatusWriter by inject()

    private val fileReadingOperation: FileReadingOperation by inject()
    private val fileWritingOperation: FileWritingOperation by inject()

    /**
     * Assigned only in load; calling importGameState before load would throw an
     * uninitialized-property exception.
     */
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    companion object {
        const val CANT_FIND_MAIL_APP = "Can't find any mail application"
        const val MAIL_SUBJECT = "Current game state"
        const val MAIL_MESSAGE = "Please add your message here!!"
        const val RESPONSE = "data"
        const val CHEAT_CODE = "cheatCode"
        const val USER_STATE_FILE = "UserGameState.json"
        const val MAIL_TITLE = "Save user state"
    }

    override fun load() {
        super.load()
        // AndroidX requires result launchers to be registered before the activity is started, so
        // this is done once here rather than on each import.
        filePickerLauncher =
            bridge.activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                fileReadingOperation.handleActivityResult(
                    activity,
                    data = result.data,
                    resultCode = result.resultCode
                )
            }
    }

    /**
     * [PluginMethod] that will be called from within JS, to update UserStatus Cheat codes.
     */
    @PluginMethod
    fun cheatMenuStatusChange(call: PluginCall) {
        // Null when the key is missing or not a boolean; the status is then left unchanged, but
        // the call still resolves.
        val cheatCode = call.getBoolean(CHEAT_CODE)
        if (cheatCode != null) {
            cheatStatusWriter.setCheatsEnabled(cheatCode)
        }
        call.resolve()
    }

    /**
     * [PluginMethod] that will be called from within JS, to save user's current state
     * to a file and offer it for sharing.
     */
    @PluginMethod
    fun exportGameState(call: PluginCall) {
        val result = call.getString(RESPONSE)

        // A missing payload rejects the call and shows a toast without writing any file.
        if (result == null) {
            call.reject(UserStateNoFound().message)
            Toast.makeText(bridge.context, "Player state cannot be empty", Toast.LENGTH_SHORT)
                .show()
            return
        }

        try {
            // The file always gets the same name, so repeated exports reuse that name. Any
            // exception here or in shareFile ends in the catch block below.
            val outputFile = fileWritingOperation.writeFile(result.toString(), USER_STATE_FILE)
            shareFile(bridge.activity, outputFile)

            // Resolves once the chooser has been launched, not once the user has finished sharing.
            call.resolve()
        } catch (e: Exception) {
            Toast.makeText(bridge.context, "Unable to save user state, $e", Toast.LENGTH_SHORT)
                .show()
            FirebaseCrashlytics.getInstance().recordException(e)
            call.reject(e.toString())
        }
    }

    /**
     * [PluginMethod] that will be called from within JS, to load the game state.
     *
     * Call to this function will launch a file explorer from which the user can select the
     * saved state they want to load.
     */
    @PluginMethod
    fun importGameState(call: PluginCall) {
        // The returned future supplies the chosen file's content as a string for the stages below.
        val contentCompletableFuture =
            fileReadingOperation.readFile(filePickerLauncher)

        //sending the file content back to JS layer
        contentCompletableFuture
            .thenAccept { result ->
                try {
                    // Throws if the content is not a JSON object. In that case the call is
                    // rejected and the error is recorded instead of being resolved.
                    val jsonObject = JSObject(result)
                    val userGameState = JSObject()
                    // JavaScript receives the parsed object nested under the data key, for example
                    // {"data": {...}}.
                    userGameState.put(RESPONSE, jsonObject)
                    call.resolve(userGameState)
                } catch (e: Exception) {
                    call.reject(e.toString())
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            .exceptionally {
                // Handles a failed future; the null return only fills the value that exceptionally
                // requires.
                call.reject(it.toString())
                null
            }
    }

    private class UserStateNoFound : Exception()
    private class NoEmailApplicationAvailable : Exception()

    /**
     * Shares the saved state file through a chooser, e.g. to attach it to a mail.
     */
    private fun shareFile(context: Context, attachment: File) {
        /**
         * The authority must match a file provider declared for the app. Otherwise this throws,
         * and exportGameState's catch rejects the call.
         */
        val attachmentUri = FileProvider.getUriForFile(
            context,
            "com.dordalix.solitaire.tripeaks.home.story.fileprovider",
            attachment
        )

        /**
         * The message/rfc822 type asks for mail-capable targets, and the subject and text fill the
         * message around the attached file URI.
         */
        ShareCompat.IntentBuilder(context)
            .setType("message/rfc822")
            .setSubject(MAIL_SUBJECT)
            .setText(MAIL_MESSAGE)
            .addStream(attachmentUri)
            .setChooserTitle("Share GameState")
            .startChooser()
    }
}
