// Stand-in for the Facebook SDK: keeps whether advertiser id collection is enabled.
package com.facebook

object FacebookSdk {
    /** The value given, null until given, for tests. */
    @Volatile
    var advertiserIDCollectionEnabled: Boolean? = null
        private set

    @JvmStatic
    fun setAdvertiserIDCollectionEnabled(flag: Boolean) {
        advertiserIDCollectionEnabled = flag
    }
}
