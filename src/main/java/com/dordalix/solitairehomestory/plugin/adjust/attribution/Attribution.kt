/*
 * Holds one attribution record as a plain value; being a data class, two records with equal fields
 * compare equal and can be copied with changes.
 */
package com.dordalix.solitairehomestory.plugin.adjust.attribution

/**
 * Every field is non-null text except costAmount, the only one allowed to be null.
 */
internal data class Attribution(
    val trackerToken: String,
    val trackerName: String,
    val network: String,
    val campaign: String,
    val adgroup: String,
    val creative: String,
    val clickLabel: String,
    val adid: String,
    val costType: String,
    val costAmount: Double?,
    val costCurrency: String,
    val fbInstallReferrer: String,
)
