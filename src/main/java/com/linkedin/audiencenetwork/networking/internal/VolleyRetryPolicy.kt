package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

/**
 * A [RetryPolicy] that uses Volley's default retry policy unless the status code is on the do not
 * retry list.
 */
internal class VolleyRetryPolicy(
    private var initialTimeoutMs: Int = DEFAULT_TIMEOUT_MS,
    private val maxNumRetries: Int = 4,
    private val backoffMultiplier: Float = 2.0f,
    private val telemetryService: TelemetryService
) : DefaultRetryPolicy(
    initialTimeoutMs,
    maxNumRetries,
    backoffMultiplier
) {
    /**
     * Checks if the request falls into the category of status codes that should not be retried.
     * 2xx, 304, 400, 401, 403, 404, 413 (payload too large) and 509 are not retried. Errors
     * without a response, such as timeouts and connection failures, are.
     */
    private fun shouldRetry(error: VolleyError): Boolean {
        // Returning false makes retry rethrow the error, which ends all attempts for the request.
        return when (error.networkResponse?.statusCode) {
            // With no network response (a timeout or a connection failure) there is no status code
            // on the list, so the default policy retries it.
            null -> true
            in 200..299,
            304 // 304 Not Modified
                -> false
            // These client errors stop here. Any other 4xx falls through to the range check below
            // and is retried.
            400, // Bad Request
            401, // Unauthorized
            403, // Forbidden
            404 // Not Found
                -> false
            413, // Payload Too Large
            509 // Bandwidth Limit Exceeded
                -> false
            in 400..499 // Unknown/Other 4xx
                -> true
            else -> true
        }
    }

    /**
     * Check if the request error is such that a retry is feasible.
     */
    override fun retry(error: VolleyError) {
        if (!shouldRetry(error)) {
            throw error
        }

        // The base policy adds timeout × multiplier to the timeout on each retry. With 2.0 that
        // gives 1×, 3×, 9×, 27× and 81× the initial timeout. It throws once more than
        // maxNumRetries retries are used.
        try {
            super.retry(error)
        } catch (e: VolleyError) {
            // The event is reported only when the limit is hit. The error is rethrown so Volley
            // still delivers the failure.
            telemetryService.reportEvent(
                TelemetryEvent(
                    type = TelemetryEventType.NETWORK_REQUEST_RETRY_LIMIT_REACHED,
                    severity = TelemetryEventSeverity.WARNING,
                    timestamp = System.currentTimeMillis(),
                    message = "Network request retry limit reached."
                )
            )
            throw e
        }
    }
}
