package com.dordalix.solitairehomestory.plugin.ads.helper

/**
 * Class used to configure Admob like forcing request tracking or
 * adding a list of test device
 *
 * @property requestTrackingAuthorization Boolean value to request tracking authorization
 * @property testDeviceIds A nillable list of test device to force test ads
 */
data class AdConfiguration(
    val requestTrackingAuthorization: Boolean,
    val testDeviceIds: List<String>?
)
