package com.dordalix.solitairehomestory.plugin.iap

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import java.util.concurrent.CompletableFuture
import kotlin.math.pow

/**
 * Class for handling billing connection with retry logic.
 * Implements [BillingClientStateListener].
 *
 * @property billingClient The BillingClient instance.
 * @constructor Creates a BillingConnectionWithRetry instance with the specified BillingClient.
 */
class BillingConnectionWithRetry(billingClient: BillingClient) : BillingClientStateListener {

    // BillingClient instance for managing in-app purchases.
    private var billingClient: BillingClient = billingClient

    // Maximum number of retries for connection.
    private val maxRetries = 3

    // Current retry count.
    private var retryCount = 0

    // CompletableFuture for handling connection completion.
    private var connectionFuture = CompletableFuture<Unit>()

    /**
     * Sets up the billing connection with retry logic.
     *
     * @return CompletableFuture representing the connection setup completion.
     */
    fun setupConnection(): CompletableFuture<Unit> {
        // A fresh future per call, so a caller never receives one already completed by an earlier
        // attempt.
        connectionFuture = CompletableFuture()
        establishConnection()
        return connectionFuture
    }

    /**
     * Establishes the actual connection to the billing service.
     */
    private fun establishConnection() {
        billingClient.startConnection(this)
    }

    /**
     * Callback indicating that the service is disconnected.
     * Completes the connection future exceptionally.
     */
    override fun onBillingServiceDisconnected() {
        // Has no effect if the future already completed, for example after a successful setup; a
        // disconnect is reported as a failure and is not retried here.
        connectionFuture.completeExceptionally(
            BillingServiceDisconnected()
        )
    }

    /**
     * Callback indicating the completion of the billing setup.
     *
     * @param billingResult The result of the billing setup.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Billing setup is successful, complete the connection future.
                connectionFuture.complete(Unit)
            }

            // Only these codes count as transient and go through the retry path; every other
            // non-OK code fails at once with its response code as the message.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.NETWORK_ERROR -> {
                retryOrCompleteExceptionally(billingResult)
            }

            else -> {
                connectionFuture.completeExceptionally(
                    BillingServiceConnectionError(billingResult.responseCode.toString())
                )
            }
        }
    }

    private fun retryOrCompleteExceptionally(billingResult: BillingResult) {
        // Allows at most maxRetries (3) reconnect attempts; after that the last response code is
        // reported.
        if (retryCount < maxRetries) {
            // Backoff is computed before the increment, so the first retry uses exponent 0.
            val backoffMillis = calculateBackoffMillis()
            retryCount++
            Handler(Looper.getMainLooper()).postDelayed({
                establishConnection()
            }, backoffMillis)
        } else {
            connectionFuture.completeExceptionally(
                BillingServiceConnectionError(billingResult.responseCode.toString())
            )
        }
    }

    /**
     * Calculates the back-off time for retries.
     *
     * @return The back-off time in milliseconds.
     */
    private fun calculateBackoffMillis(): Long {
        // Doubles per retry: retryCount 0, 1, 2 gives 1000, 2000 and 4000 ms; anything above 8000
        // ms is clamped to 8000.
        val backoffTime = (RetryDurationRange.INITIAL_BACK_OFF_MILLIS.value * 2.0.pow(retryCount)).toLong()
        return if (backoffTime > RetryDurationRange.MAX_BACK_OFF_MILLIS.value) {
            RetryDurationRange.MAX_BACK_OFF_MILLIS.value
        } else {
            backoffTime
        }
    }

    /**
     * Enum class representing the duration range for retries.
     */
    private enum class RetryDurationRange(val value: Long) {
        INITIAL_BACK_OFF_MILLIS(1000),
        MAX_BACK_OFF_MILLIS(8000)
    }

    /**
     * Exception indicating that the billing service is disconnected.
     */
    internal class BillingServiceDisconnected : Exception()

    /**
     * Exception indicating an error in the billing service connection.
     */
    internal class BillingServiceConnectionError(message: String) : Exception(message)
}
