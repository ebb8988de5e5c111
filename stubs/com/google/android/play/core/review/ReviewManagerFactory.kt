// Stand-in for Play Review ReviewManagerFactory: makes the review manager and counts the review
// flows shown in this process (reviewFlowsShown, for tests).
package com.google.android.play.core.review

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

object ReviewManagerFactory {
    val reviewFlowsShown = AtomicInteger()

    fun create(context: Context): ReviewManager = ReviewManager()
}
