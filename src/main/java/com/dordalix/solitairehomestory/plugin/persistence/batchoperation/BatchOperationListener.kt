package com.dordalix.solitairehomestory.plugin.persistence.batchoperation

/**
 * Interface for receiving batch operation events.
 *
 * This interface defines a method to handle events when partial player data is saved.
 *
 */
interface BatchOperationListener {

    /**
     * Called when partial player data is saved.
     *
     * @param partialPlayerData A list of maps containing partial player data.
     */
    fun onSaveInvoke(partialPlayerData: List<Map<String, Any>>)
}
