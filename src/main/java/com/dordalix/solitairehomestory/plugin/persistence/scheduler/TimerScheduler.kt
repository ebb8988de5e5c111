package com.dordalix.solitairehomestory.plugin.persistence.scheduler

import java.util.Timer
import java.util.TimerTask

/**
 * Class for managing operation scheduling with a timer.
 *
 * This class implements the [OperationScheduler] interface and uses a [Timer] to schedule periodic events.
 * It allows setting a listener to handle interval completion events.
 *
 * @property operationSchedulerListener The listener to handle interval completion events. Defaults to null.
 */
class TimerScheduler(override var operationSchedulerListener: OperationSchedulerListener? = null) : OperationScheduler {
    /**
     * Each Timer owns one background thread, and the listener runs on that thread rather than the
     * caller's.
     */
    private var timer: Timer? = null

    /**
     * Starts a timer with the specified interval.
     *
     * If a timer is already running, it is canceled and replaced with a new one.
     * The timer runs at fixed intervals and notifies the registered [OperationSchedulerListener] upon completion.
     *
     * @param timeInterval The time interval in milliseconds for the timer.
     */
    override fun startTimer(timeInterval: Long) {
        timer?.cancel()
        timer = Timer()

        // The initial delay is 0, so the first tick fires at once and then every timeInterval ms.
        // For example, 5000 gives ticks at 0 s, 5 s and 10 s. scheduleAtFixedRate throws
        // IllegalArgumentException unless timeInterval is above 0.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                operationSchedulerListener?.onIntervalComplete()
            }
        }, 0, timeInterval)
    }

    /**
     * The cancelled Timer stays referenced, and startTimer replaces it with a fresh one because a
     * cancelled Timer cannot be rescheduled.
     */
    override fun stopTimer() {
        timer?.cancel()
    }
}
