/*
 * Implements SyncStorage on one private SharedPreferences file and stores date-times as formatted
 * strings. Saves use apply, so the new value can be read at once while the disk write happens in
 * the background. Missing keys read as false, an empty string or 0.
 */
package com.dordalix.solitairehomestory.service.storage.impl

import android.content.Context
import android.content.SharedPreferences
import com.dordalix.solitairehomestory.service.storage.SyncStorage
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class SharedPreferenceStorage(context: Context) : SyncStorage {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
    /**
     * This pattern has no fraction of a second, so a saved 10:15:30.123 reads back as 10:15:30.
     */
    private val formatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")

    override fun saveBool(key: String, value: Boolean) {
        sharedPreferences.edit().apply {
            putBoolean(key, value)
            apply()
        }
    }

    override fun getBool(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

    override fun saveString(key: String, value: String) {
        sharedPreferences.edit().apply {
            putString(key, value)
            apply()
        }
    }

    override fun getString(key: String): String {
        return sharedPreferences.getString(key, "") ?: ""
    }

    override fun saveLocalDateTime(key: String, localDateTime: LocalDateTime) {
        val formattedLocalDateTime = localDateTime.format(formatter)
        saveString(key, formattedLocalDateTime)
    }

    override fun getLocalDateTime(key: String, initToNowIfNotExisting: Boolean): LocalDateTime {
        val storedFormatted = getString(key)
        // A missing key reads as empty here. The value is first stored, as now or as
        // LocalDateTime.MIN, and then read back through the same parse path.
        if (storedFormatted.isEmpty()) {
            val currentLocalDateTime =
                if (initToNowIfNotExisting) LocalDateTime.now() else LocalDateTime.MIN
            saveLocalDateTime(key, currentLocalDateTime)
            // The recursion stops after one level because the key now holds a non-empty string.
            return getLocalDateTime(key, initToNowIfNotExisting = false)
        }
        return LocalDateTime.parse(storedFormatted, formatter)
    }

    override fun saveInt(key: String, value: Int) {
        sharedPreferences.edit().apply {
            putInt(key, value)
            apply()
        }
    }

    override fun getInt(key: String): Int {
        return sharedPreferences.getInt(key, 0)
    }

}
