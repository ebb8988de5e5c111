/*
 * Runs the Play in-app review flow and reports its outcome through a CompletableFuture. Review
 * info is requested first, and the flow is launched on the given activity only when that request
 * succeeds. The future completes with Unit when the flow's task succeeds. A failure at either step
 * completes it exceptionally with the task's exception, or with AppRatingError when the task
 * carries none.
 */
package com.dordalix.solitairehomestory.plugin.apprating

import android.app.Activity
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.concurrent.CompletableFuture

class AppRating {
    fun requestReview(context: Activity): CompletableFuture<Unit> {
        val future: CompletableFuture<Unit> = CompletableFuture()
        val manager: ReviewManager = ReviewManagerFactory.create(context)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { requestTask ->
            if (requestTask.isSuccessful) {
                val result = requestTask.result
                val flow = manager.launchReviewFlow(context, result)
                flow.addOnCompleteListener { flowTask ->
                    // Completes once the review flow has finished
                    if (flowTask.isSuccessful) {
                        future.complete(Unit)
                    } else {
                        flowTask.exception?.let(future::completeExceptionally) ?: run {
                            future.completeExceptionally(AppRatingError())
                        }
                    }
                }
            } else {
                requestTask.exception?.let(future::completeExceptionally) ?: run {
                    future.completeExceptionally(AppRatingError())
                }
            }
        }
        return future
    }

    /**
     * Extends Error rather than Exception and serves only as the fallback cause.
     */
    class AppRatingError : Error()
}
