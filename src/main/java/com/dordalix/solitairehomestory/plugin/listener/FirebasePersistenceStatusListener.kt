/*
 * Callback with one method, signalling that a restore has completed.
 */
package com.dordalix.solitairehomestory.plugin.listener

interface FirebasePersistenceStatusListener {
    fun onRestoreComplete()
}
