// Stand-in for AndroidX ActivityResultContracts: starting an activity, or an IntentSender, for an
// ActivityResult.
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

class ActivityResultContracts private constructor() {

    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent): Intent = input

        override fun parseResult(resultCode: Int, intent: Intent?) =
            ActivityResult(resultCode, intent)
    }

    /** The launcher sees ACTION_INTENT_SENDER_REQUEST and starts the IntentSender it carries. */
    class StartIntentSenderForResult :
        ActivityResultContract<IntentSenderRequest, ActivityResult>() {

        /**
         * Puts only the bare IntentSender under EXTRA_INTENT_SENDER. AndroidX puts the whole
         * IntentSenderRequest under EXTRA_INTENT_SENDER_REQUEST.
         */
        override fun createIntent(context: Context, input: IntentSenderRequest): Intent =
            Intent(ACTION_INTENT_SENDER_REQUEST).putExtra(EXTRA_INTENT_SENDER, input.intentSender)

        override fun parseResult(resultCode: Int, intent: Intent?) =
            ActivityResult(resultCode, intent)

        companion object {
            const val ACTION_INTENT_SENDER_REQUEST =
                "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
            const val EXTRA_INTENT_SENDER = "androidx.activity.result.contract.extra.INTENT_SENDER"
        }
    }
}
