/*
 * Key-value storage contract with synchronous getters for booleans, strings, date-times and ints.
 * The getLocalDateTime flag chooses whether a missing value starts as the current time.
 */
package com.dordalix.solitairehomestory.service.storage

import java.time.LocalDateTime

interface SyncStorage {

    fun saveBool(key: String, value: Boolean)
    fun getBool(key: String): Boolean

    fun saveString(key: String, value: String)
    fun getString(key: String): String

    fun saveLocalDateTime(key: String, localDateTime: LocalDateTime)
    fun getLocalDateTime(key: String, initToNowIfNotExisting: Boolean): LocalDateTime

    fun saveInt(key: String, value: Int)
    fun getInt(key: String): Int

}
