/*
 * Reported, not thrown, when StartupAnalytics starts an already running trace type.
 */
package com.dordalix.solitairehomestory.plugin.analytics

class TraceAlreadyInitializedException(traceName: String) : Exception() {
    override val message = "Trace '$traceName' trace was already started"
}
