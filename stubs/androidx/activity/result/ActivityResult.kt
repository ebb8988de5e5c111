// Stand-in for AndroidX ActivityResult: the result code and data of an activity started for a
// result.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?) {
    /**
     * Prints the raw result code, where AndroidX names RESULT_OK and RESULT_CANCELED.
     */
    override fun toString() = "ActivityResult{resultCode=$resultCode, data=$data}"
}
