// Stand-in for Play Review ReviewManager: the review card is shown and both steps succeed; the
// flows shown are counted on ReviewManagerFactory.
package com.google.android.play.core.review

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ReviewManager internal constructor() {

    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forResult(ReviewInfo())

    /**
     * Completes when the flow has finished; like the real one it does not tell whether the user
     * rated the app.
     */
    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> {
        ReviewManagerFactory.reviewFlowsShown.incrementAndGet()
        return Tasks.forResult(null)
    }
}
