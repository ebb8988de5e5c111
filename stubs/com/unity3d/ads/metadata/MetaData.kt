// Stand-in for the Unity Ads meta data: values set on it are kept once committed.
package com.unity3d.ads.metadata

import android.content.Context
import java.util.Collections

/**
 * Commit only copies set values into committed; context is ignored.
 */
class MetaData(context: Context) {
    private val entries = mutableMapOf<String, Any?>()

    operator fun set(key: String, value: Any?) {
        entries[key] = value
    }

    fun commit() {
        committed.putAll(entries)
    }

    companion object {
        /** Every committed value by key, for tests. */
        val committed: MutableMap<String, Any?> = Collections.synchronizedMap(mutableMapOf())
    }
}
