/*
 * Contract for checking a progress payload given as a string-keyed map.
 */
package com.dordalix.solitairehomestory.plugin.persistence.progressverification

interface ProgressVerification {
    fun verify(data: Map<String, Any?>)
}
