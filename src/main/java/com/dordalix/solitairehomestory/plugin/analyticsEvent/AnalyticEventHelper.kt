/*
 * Converts a JSONObject into an Android Bundle by checking each value's runtime type. Nested
 * objects become nested Bundles through recursion. Arrays become typed arrays, Bundle arrays or
 * string arrays, and any other value is stored as its string form.
 */
package com.dordalix.solitairehomestory.plugin.analyticsEvent

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toBundle(): Bundle {
    val bundle = Bundle()
    // Example: {"level":3,"tags":["a",1],"x":null} gives putInt("level",3) and
    // putStringArray("tags",["a","1"]). JSONObject.NULL falls to the string branch and is stored
    // as "null".
    keys().forEach { key ->
        when (val value = get(key)) {
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Double -> bundle.putDouble(key, value)
            is Long -> bundle.putLong(key, value)
            is Float -> bundle.putFloat(key, value)
            is JSONObject -> bundle.putBundle(key, value.toBundle())
            is JSONArray -> {
                // The array type is chosen from the first element; empty arrays are skipped
                when (if (value.length() == 0) null else value.get(0)) {
                    // Every element is read with the first element's getter. A later element that
                    // cannot be read as that type makes the getter throw, which aborts the whole
                    // conversion.
                    null -> {}
                    is Boolean -> BooleanArray(value.length()) { value.getBoolean(it) }.also { bundle.putBooleanArray(key, it) }
                    is Int -> IntArray(value.length()) { value.getInt(it) }.also { bundle.putIntArray(key, it) }
                    is Double -> DoubleArray(value.length()) { value.getDouble(it) }.also { bundle.putDoubleArray(key, it) }
                    is Long -> LongArray(value.length()) { value.getLong(it) }.also { bundle.putLongArray(key, it) }
                    is Float -> FloatArray(value.length()) { value.getDouble(it).toFloat() }.also { bundle.putFloatArray(key, it) }
                    is JSONObject -> Array(value.length()) { value.getJSONObject(it).toBundle() }.also { bundle.putParcelableArray(key, it) }
                    else -> Array(value.length()) { value.getString(it) }.also { bundle.putStringArray(key, it) }
                }
            }
            else -> bundle.putString(key, value.toString())
        }
    }
    return bundle
}
