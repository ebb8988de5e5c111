/*
 * Sends retention milestones to Adjust. Each trackEvent overload maps its event value to a fixed
 * Adjust event token and tracks a new AdjustEvent built from that token. RetentionEvent and
 * UniqueReturnEvent map to separate token enums, so general retention days and first-return events
 * never share a token.
 */
package com.dordalix.solitairehomestory.plugin.adjust

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.dordalix.solitairehomestory.plugin.retention.RetentionEvent
import com.dordalix.solitairehomestory.plugin.retention.RetentionEventTracker
import com.dordalix.solitairehomestory.plugin.retention.UniqueReturnEvent

class AdjustRetentionEventTracker : RetentionEventTracker {
    override fun trackEvent(event: RetentionEvent) {
        val adjustEvent = AdjustEvent(adjustEventMapper(event))
        Adjust.trackEvent(adjustEvent)
    }

    override fun trackEvent(event: UniqueReturnEvent) {
        val adjustEvent = AdjustEvent(adjustEventMapper(event))
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * The when has no else branch, so a new RetentionEvent value fails to compile until it gets a
     * token here.
     */
    private fun adjustEventMapper(from: RetentionEvent): String {
        return when (from) {
            RetentionEvent.D1 -> AdjustGeneralEventToken.SOHOAndroidRetainedD1.value
            RetentionEvent.D3 -> AdjustGeneralEventToken.SOHOAndroidRetainedD3.value
            RetentionEvent.D7 -> AdjustGeneralEventToken.SOHOAndroidRetainedD7.value
        }
    }

    /**
     * Each new UniqueReturnEvent value likewise needs a branch here before this compiles.
     */
    private fun adjustEventMapper(from: UniqueReturnEvent): String {
        return when (from) {
            UniqueReturnEvent.D1 -> AdjustUniqueEventToken.SOHOAndUnique1stReturns.value
        }
    }

    enum class AdjustGeneralEventToken(val value: String) {
        SOHOAndroidRetainedD1("sa72oh"),
        SOHOAndroidRetainedD3("csjtj9"),
        SOHOAndroidRetainedD7("xjsr7j")
    }

    enum class AdjustUniqueEventToken(val value: String) {
        SOHOAndUnique1stReturns("p34i98")
    }
}
