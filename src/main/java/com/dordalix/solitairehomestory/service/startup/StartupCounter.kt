/*
 * Contract for counting app launches and spotting the first one.
 */
package com.dordalix.solitairehomestory.service.startup

interface StartupCounter {

    fun incrementStartupCount();
    fun getStartupCount(): Int

    fun isFirstStartup(): Boolean
}
