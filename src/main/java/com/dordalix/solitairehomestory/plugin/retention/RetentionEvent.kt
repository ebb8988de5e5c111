/*
 * Retention milestones as inclusive hour windows since start, plus analytics keys for unique
 * returns.
 */
package com.dordalix.solitairehomestory.plugin.retention

enum class RetentionEvent(val range: IntRange) {
    D1(24..48),
    D3(72..96),
    D7(168..192),
}

fun UniqueReturnEvent.toFirebaseEventKey() : String {
    return when (this) {
        UniqueReturnEvent.D1 -> "soho_and_unique1streturns"
    }
}
