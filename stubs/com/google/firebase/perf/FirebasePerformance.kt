// Stand-in for Firebase Performance Monitoring: makes the traces and keeps them, as the data a
// performance server would receive.
package com.google.firebase.perf

import com.google.firebase.FirebaseApp
import com.google.firebase.perf.metrics.Trace
import java.util.concurrent.CopyOnWriteArrayList

class FirebasePerformance private constructor() {

    private val madeTraces = CopyOnWriteArrayList<Trace>()

    /** Every trace made so far, in the order made. */
    val traces: List<Trace> get() = madeTraces.toList()

    /**
     * Traces are kept only in memory; the real SDK uploads stopped traces.
     */
    fun newTrace(traceName: String): Trace = Trace(traceName).also { madeTraces.add(it) }

    companion object {
        @JvmStatic
        fun getInstance(): FirebasePerformance =
            FirebaseApp.getInstance().component(FirebasePerformance::class.java) { FirebasePerformance() }
    }
}
