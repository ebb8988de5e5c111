// Stand-in for Firebase Remote Config's settings: how long a fetched config is kept before the
// next fetch asks the server again.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(builder: Builder) {

    val minimumFetchIntervalInSeconds: Long = builder.minimumFetchIntervalInSeconds

    class Builder {
        var minimumFetchIntervalInSeconds: Long = DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS

        fun build() = FirebaseRemoteConfigSettings(this)
    }

    internal companion object {
        /** Twelve hours, as in Remote Config. */
        const val DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 43200L
    }
}
