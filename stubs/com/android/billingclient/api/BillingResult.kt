// Stand-in for Play Billing BillingResult: the response code and debug message of a billing call.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "")
