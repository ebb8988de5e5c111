/*
 * Pairs a currency code with an amount in whole currency units.
 */
package com.dordalix.solitairehomestory.plugin.ads.listeners

class AdInfo(val currencyCode: String, val value: Double)
