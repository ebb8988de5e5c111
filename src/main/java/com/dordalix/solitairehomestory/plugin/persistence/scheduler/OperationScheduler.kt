package com.dordalix.solitairehomestory.plugin.persistence.scheduler

/**
 * Interface for managing operation scheduling with a timer.
 *
 * This interface defines methods to start and stop a timer at a specified time interval.
 *
 * @property operationSchedulerListener The listener for timer events.
 */
interface OperationScheduler {
    /**
     * Receives onIntervalComplete on each timer tick.
     */
    var operationSchedulerListener: OperationSchedulerListener?
    /**
     * Starts a timer with the specified time interval.
     *
     * @param timeInterval The time interval in milliseconds for the timer.
     */
    fun startTimer(timeInterval: Long)
    /**
     * Ends the ticks started by startTimer.
     */
    fun stopTimer()
}
