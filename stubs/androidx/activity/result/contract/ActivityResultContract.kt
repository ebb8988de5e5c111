// Stand-in for AndroidX ActivityResultContract: how an input becomes the Intent to start, and how
// the result comes back as the output.
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

/**
 * Lacks getSynchronousResult, which AndroidX contracts can use to answer without starting
 * anything.
 */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
