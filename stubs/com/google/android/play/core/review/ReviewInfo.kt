// Stand-in for Play Review ReviewInfo: the ticket requestReviewFlow gives for one review flow.
package com.google.android.play.core.review

class ReviewInfo internal constructor()
