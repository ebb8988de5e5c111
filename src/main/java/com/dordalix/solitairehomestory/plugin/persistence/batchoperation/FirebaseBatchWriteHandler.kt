package com.dordalix.solitairehomestory.plugin.persistence.batchoperation

import com.dordalix.solitairehomestory.plugin.persistence.scheduler.OperationScheduler
import com.dordalix.solitairehomestory.plugin.persistence.scheduler.OperationSchedulerListener
import org.koin.core.component.KoinComponent
import java.util.concurrent.CompletableFuture

/**
 * Class for handling batch write operations.
 *
 * This class implements the [BatchOperation] interface and uses an [OperationScheduler] for managing
 * periodic batch operations. On every scheduler interval it commits the collected partial player data
 * to the registered [BatchOperationListener].
 *
 *
 * @property operationScheduler The scheduler for managing periodic batch operations.
 */
class FirebaseBatchWriteHandler(
    private val operationScheduler: OperationScheduler,
) : BatchOperation, KoinComponent {
    override var batchOperationListener: BatchOperationListener? = null
    /**
     * Guarded by its own monitor. save runs on the callers' threads while commit runs on the
     * scheduler's thread.
     */
    private val unsavedData: MutableList<Map<String, Any>> = mutableListOf()

    init {
        // Every scheduler tick flushes the buffer. This replaces any listener already set on the
        // scheduler.
        operationScheduler.operationSchedulerListener = object : OperationSchedulerListener {
            override fun onIntervalComplete() {
                commit()
            }
        }
    }

    override fun startBatchWriting(timeInterval: Long) {
        operationScheduler.startTimer(timeInterval)
    }

    override fun stopBatchWriting() {
        operationScheduler.stopTimer()
    }

    override fun save(partialPlayerData: Map<String, Any>) : CompletableFuture<Boolean>  {
        val future = CompletableFuture<Boolean>()
        // The future is already complete when returned, and always with true. It confirms
        // buffering only, not persistence.
        synchronized(unsavedData) {
            unsavedData.add(partialPlayerData)
            future.complete(true)
        }

        return future
    }

    override fun commit() {
        synchronized(unsavedData) {
            // An empty buffer produces no listener call.
            if(unsavedData.isNotEmpty()){
                // The listener receives the live buffer, which is cleared right after it returns,
                // so it must copy anything it keeps. It runs under the lock, so save calls block
                // until it finishes.
                batchOperationListener?.onSaveInvoke(unsavedData)
                unsavedData.clear()
            }
        }
    }
}
