/*
 * Shows a JavaScript error message in an alert dialog whose single button also copies the message
 * to the clipboard. The message is stored in the fragment arguments and read back through a getter
 * whenever it is needed, so a dialog rebuilt by the fragment manager keeps its text.
 */
package com.dordalix.solitairehomestory.plugin.logging

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.dordalix.solitairehomestory.R

class NativeJSErrorAlertDialog() : DialogFragment() {
    /**
     * The message is kept in the arguments, so the dialog can be made again without arguments to
     * its constructor when the activity is recreated.
     */
    constructor(message: String) : this() {
        arguments = Bundle().apply { putString(MESSAGE, message) }
    }

    /**
     * Null when no arguments were set, as with the no-argument constructor used on its own; the
     * dialog then has no message text.
     */
    private val message: String? get() = arguments?.getString(MESSAGE)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = activity?.let {
            AlertDialog.Builder(it, R.style.ErrorDialogTheme).apply {
                setMessage(message)
                    .setPositiveButton("Okay & Copy") { _, _ ->
                        val clipboard =
                            it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The label only describes the clip; the copied text is the message
                        // itself.
                        val clip = ClipData.newPlainText("errorMessage", message)
                        clipboard.setPrimaryClip(clip)
                    }
            }
        }

        // Without an attached activity no builder exists, so the dialog cannot be created and an
        // exception is thrown.
        return builder?.create() ?: throw IllegalStateException("Activity cannot be null")
    }

    private companion object {
        const val MESSAGE = "message"
    }

}
