// Stand-in for AndroidX ComponentActivity: the Activity Result API on the platform's
// startActivityForResult / startIntentSenderForResult and onActivityResult.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult

open class ComponentActivity : Activity() {
    private val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()
    /**
     * Codes here count up by one per registration from INITIAL_REQUEST_CODE. AndroidX instead
     * picks each code at random at or above that value.
     */
    private var nextRequestCode = INITIAL_REQUEST_CODE

    /**
     * May be called before the activity starts; each registration keeps its own request code, by
     * which the result is matched in onActivityResult.
     */
    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        // Registration works at any lifecycle state here, while AndroidX throws
        // IllegalStateException once the activity is started.
        val requestCode = synchronized(resultCallbacks) {
            val code = nextRequestCode++
            resultCallbacks[code] = { resultCode, data ->
                callback.onActivityResult(contract.parseResult(resultCode, data))
            }
            code
        }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val intent = contract.createIntent(this@ComponentActivity, input)
                if (intent.action == StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST) {
                    @Suppress("DEPRECATION")
                    val sender: IntentSender =
                        intent.getParcelableExtra(StartIntentSenderForResult.EXTRA_INTENT_SENDER)!!
                    startIntentSenderForResult(sender, requestCode, null, 0, 0, 0)
                } else {
                    startActivityForResult(intent, requestCode)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = synchronized(resultCallbacks) { resultCallbacks[requestCode] }
        if (callback != null) {
            callback(resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private companion object {
        const val INITIAL_REQUEST_CODE = 0x00010000
    }
}
