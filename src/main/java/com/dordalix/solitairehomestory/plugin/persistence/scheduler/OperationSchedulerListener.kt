package com.dordalix.solitairehomestory.plugin.persistence.scheduler

/**
 * Interface for receiving events from an operation scheduler.
 *
 * This interface defines a method to handle the completion of an interval.
 *
 */
interface OperationSchedulerListener {

    /**
     * Called when the scheduled interval is complete.
     */
    fun onIntervalComplete()
}
