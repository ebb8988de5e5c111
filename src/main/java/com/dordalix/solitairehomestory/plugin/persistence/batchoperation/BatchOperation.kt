package com.dordalix.solitairehomestory.plugin.persistence.batchoperation

import java.util.concurrent.CompletableFuture

/**
 * Interface for managing batch write operations in a persistent storage system.
 *
 * This interface defines methods to start and stop batch writing at a specified time interval,
 * save partial player data, and commit the batched data.
 *
 */
interface BatchOperation {

    /**
     * Starts batch write operations at the specified time interval.
     *
     * @param timeInterval The time interval in milliseconds for batch writing.
     */
    fun startBatchWriting(timeInterval: Long)
    /**
     * Stops the periodic commits started by startBatchWriting; data saved afterwards waits for an
     * explicit commit or a restart.
     */
    fun stopBatchWriting()

    /**
     * Saves partial player data to be included in a batch write operation.
     *
     * @param partialPlayerData A map containing partial player data to be saved.
     */
    fun save(partialPlayerData: Map<String, Any>): CompletableFuture<Boolean>
    /**
     * Flushes everything collected by save to batchOperationListener in one call.
     */
    fun commit()

    /**
     * The listener for batch operation events.
     */
    var batchOperationListener: BatchOperationListener?
}
