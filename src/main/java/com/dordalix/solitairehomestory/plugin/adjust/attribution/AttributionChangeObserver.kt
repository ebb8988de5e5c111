/*
 * Declares one way to wait for an attribution change, as a future.
 */
package com.dordalix.solitairehomestory.plugin.adjust.attribution

import java.util.concurrent.CompletableFuture

internal interface AttributionChangeObserver {
    /**
     * How and when the returned future completes is left to implementers.
     */
    fun getAttributionChanged(): CompletableFuture<Attribution>
}
