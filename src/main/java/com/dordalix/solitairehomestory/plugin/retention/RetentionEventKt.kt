package com.dordalix.solitairehomestory.plugin.retention

/**
 * The returned string is the analytics event name. The when is exhaustive, so every new entry
 * needs its own name here.
 */
fun UniqueReturnEvent.toFirebaseEventKey() : String {
    return when (this) {
        UniqueReturnEvent.D1 -> "soho_and_unique1streturns"
    }
}
