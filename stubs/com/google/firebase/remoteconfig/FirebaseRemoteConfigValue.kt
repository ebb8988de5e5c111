// Stand-in for a Firebase Remote Config value: a string read as Remote Config reads it.
package com.google.firebase.remoteconfig

/**
 * Only three readers here; the real interface also has asDouble, asByteArray and getSource.
 */
interface FirebaseRemoteConfigValue {
    fun asString(): String
    fun asBoolean(): Boolean
    fun asLong(): Long
}

internal class RemoteConfigValue(private val value: String) : FirebaseRemoteConfigValue {

    override fun asString(): String = value

    override fun asBoolean(): Boolean {
        val text = value.trim()
        return when {
            TRUE.matches(text) -> true
            FALSE.matches(text) -> false
            else -> throw IllegalArgumentException("[Value: $text] cannot be converted to a boolean.")
        }
    }

    override fun asLong(): Long {
        val text = value.trim()
        return try {
            text.toLong()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("[Value: $text] cannot be converted to a long.", e)
        }
    }

    private companion object {
        val TRUE = Regex("^(1|true|t|yes|y|on)$", RegexOption.IGNORE_CASE)
        val FALSE = Regex("^(0|false|f|no|n|off)$", RegexOption.IGNORE_CASE)
    }
}
