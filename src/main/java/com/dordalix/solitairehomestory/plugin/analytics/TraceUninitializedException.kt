/*
 * Thrown by stopTrace when the named trace type was never started.
 */
package com.dordalix.solitairehomestory.plugin.analytics

class TraceUninitializedException(traceName: String) : Exception() {
    override val message = "Trace '$traceName' trace not started yet"
}
