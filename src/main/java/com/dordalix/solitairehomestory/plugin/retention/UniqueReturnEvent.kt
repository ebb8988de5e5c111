/*
 * Unique-return milestones, each holding the minimum hours that trigger it.
 */
package com.dordalix.solitairehomestory.plugin.retention

enum class UniqueReturnEvent(val value: Int) {
    D1(24)
}
