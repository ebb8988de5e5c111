/*
 * Contract for a component that evaluates and reports retention milestones.
 */
package com.dordalix.solitairehomestory.plugin.retention

interface RetentionCalculator {
    fun processRetention()
}
