/*
 * Message-only subclass of Error, used for consent form failures.
 */
package com.dordalix.solitairehomestory.plugin.ads.helper

class GoogleAdMobConsentFormError(message: String) : Error(message)
