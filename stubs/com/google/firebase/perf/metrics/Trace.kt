// Stand-in for a Firebase Performance trace: measures the time between start and stop.
package com.google.firebase.perf.metrics

import android.util.Log

class Trace internal constructor(val name: String) {

    private var startNanos: Long? = null
    private var stopNanos: Long? = null

    /** Wall-clock time of start, in milliseconds since the epoch; null until started. */
    @get:Synchronized
    var startTimeMillis: Long? = null
        private set

    @get:Synchronized
    val isStarted: Boolean get() = startNanos != null

    @get:Synchronized
    val isStopped: Boolean get() = stopNanos != null

    /** Time from start to stop, in microseconds; null until stopped. */
    @get:Synchronized
    val durationMicros: Long?
        get() {
            val start = startNanos ?: return null
            val stop = stopNanos ?: return null
            return (stop - start) / 1000
        }

    @Synchronized
    fun start() {
        if (startNanos != null) {
            Log.e(TAG, "Trace '$name' has already started, should not start again!")
            return
        }
        startTimeMillis = System.currentTimeMillis()
        startNanos = System.nanoTime()
    }

    @Synchronized
    fun stop() {
        if (startNanos == null) {
            Log.e(TAG, "Trace '$name' has not been started so unable to stop!")
            return
        }
        if (stopNanos != null) {
            Log.e(TAG, "Trace '$name' has already stopped, should not stop again!")
            return
        }
        // Only the duration is recorded; a real stopped trace is also sent for upload with its
        // counters and attributes.
        stopNanos = System.nanoTime()
        Log.i(TAG, "Trace '$name' took ${durationMicros} us")
    }

    private companion object {
        const val TAG = "FirebasePerformance"
    }
}
