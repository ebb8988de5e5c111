package com.dordalix.solitairehomestory.plugin.gamestatehelperplugin

/**
 * Interface for managing cheat status.
 * This interface provides a method to set the status of cheat codes in the game.
 */
interface CheatStatusWriter {

    /**
     * Sets the status of cheat codes.
     *
     * @param enabled `true` to enable cheat codes, `false` to disable them.
     */
    fun setCheatsEnabled(enabled: Boolean)

}
