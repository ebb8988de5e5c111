package com.dordalix.solitairehomestory.plugin.gamestatehelperplugin

/**
 * Interface for reading the cheat status.
 * This interface provides access to check whether cheats are enabled in the game.
 */
interface CheatStatusReader {

    /**
     * The current status of cheat codes in the game.
     *
     * @return `true` if cheat codes are enabled, `false` otherwise.
     */
    fun getCheatsEnabled(): Boolean
}
