package com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.impl

import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.CheatStatusReader
import com.dordalix.solitairehomestory.plugin.gamestatehelperplugin.CheatStatusWriter

/**
 * Implementation class for managing the game state and cheat status.
 * Implements the [CheatStatusReader] and [CheatStatusWriter] interfaces.
 */
class GameStateContainer : CheatStatusReader, CheatStatusWriter {

    /**
     * Private property to store the current cheat status of the game.
     */
    private var gameCheatCodeStatus: Boolean = false

    /**
     * Getter function to retrieve the current cheat status.
     *
     * @return `true` if cheats are enabled, `false` otherwise.
     */
    override fun getCheatsEnabled(): Boolean {
        // Starts false, so cheats stay disabled until setCheatsEnabled(true) is called on this
        // instance; the flag lives only in memory and is not persisted.
        return gameCheatCodeStatus
    }

    /**
     * Setter function to set the cheat status of the game.
     *
     * @param enabled `true` to enable cheats, `false` to disable cheats.
     */
    override fun setCheatsEnabled(enabled: Boolean) {
        gameCheatCodeStatus = enabled
    }
}
