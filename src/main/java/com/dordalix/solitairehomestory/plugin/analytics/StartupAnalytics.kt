/*
 * Times startup milestones with Firebase Performance traces, one per TraceType, kept in a map
 * keyed by type. startAllTraces must run before stopTrace for a type. A missing trace is reported
 * to Crashlytics and then thrown, while a repeated start is only reported. Device memory is also
 * read here, in whole megabytes.
 */
package com.dordalix.solitairehomestory.plugin.analytics

import android.app.ActivityManager
import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

class StartupAnalytics {
    enum class TraceType {
        WebViewStarted,
        LoadingScreenVisible,
        LoadingFinished,

        RemoteConfigFinished,
        AuthenticationFinished,
        PersistenceRestoreFinished
    }

    /**
     * Entries are never removed, so each type can be started only once per instance.
     */
    private val traces = mutableMapOf<TraceType, Trace>()

    fun startAllTraces() {
        // Starts all six types in declaration order, so every trace counts from about the same
        // moment.
        TraceType.entries.forEach {
            startTrace(it)
        }
    }

    private fun startTrace(type: TraceType) {
        // On a repeat start the first trace keeps running, so its timing still counts from the
        // earliest call.
        if (traces[type] != null) {
            val exception = TraceAlreadyInitializedException(type.name)

            // Reported to Crashlytics without interrupting startup
            FirebaseCrashlytics.getInstance().recordException(exception)

            return
        }

        val trace = FirebasePerformance.getInstance().newTrace(type.name).apply { start() }
        traces[type] = trace
    }

    fun stopTrace(type: TraceType) {
        val trace = traces[type]

        if (trace == null) {
            val exception = TraceUninitializedException(type.name)

            // Reported to Crashlytics, then rethrown to the caller
            FirebaseCrashlytics.getInstance().recordException(exception)

            throw exception
        }

        trace.stop()
    }

    data class MemoryInformation(val total: Int, val available: Int)

    fun getMemoryInfo(context: Context): MemoryInformation {
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)!!.getMemoryInfo(memoryInfo)

        /**
         * Integer division truncates, so 3,221,225,472 available bytes divided by 1,048,576 gives
         * 3072 MB.
         */
        val available = (memoryInfo.availMem / (1024 * 1024)).toInt()
        val total = (memoryInfo.totalMem / (1024 * 1024)).toInt()

        return MemoryInformation(total, available)
    }
}
