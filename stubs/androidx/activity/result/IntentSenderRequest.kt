// Stand-in for AndroidX IntentSenderRequest: the IntentSender to start for a result.
package androidx.activity.result

import android.content.IntentSender

class IntentSenderRequest private constructor(val intentSender: IntentSender) {

    /**
     * Has no setFillInIntent or setFlags, unlike AndroidX, so a request carries only its
     * IntentSender.
     */
    class Builder(private val intentSender: IntentSender) {
        fun build(): IntentSenderRequest = IntentSenderRequest(intentSender)
    }
}
