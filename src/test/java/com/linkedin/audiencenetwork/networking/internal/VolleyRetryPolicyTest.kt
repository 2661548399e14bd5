/*
 * Checks VolleyRetryPolicy's backoff and retry limit, the telemetry event sent when the limit is
 * reached, and which response statuses it retries. Each policy starts with a 100 ms timeout, two
 * retries and a multiplier of 2.0, and is given the telemetry service.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.linkedin.audiencenetwork.SdkTestBase
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class VolleyRetryPolicyTest : SdkTestBase() {

    private fun policy() = VolleyRetryPolicy(100, 2, 2.0f, component.telemetryService())

    private fun error(status: Int?) =
        if (status == null) VolleyError(IOException("no answer")) else VolleyError(NetworkResponse(status, ByteArray(0), emptyMap()))

    /**
     * Returns true when retry rethrows the very same error, and false when it returns, which means
     * a retry was granted.
     */
    private fun VolleyRetryPolicy.retryThrows(error: VolleyError): Boolean = try {
        retry(error)
        false
    } catch (thrown: VolleyError) {
        assertSame(error, thrown)
        true
    }

    @Test
    fun `retried failures grow the timeout until the limit, which is reported`() {
        initializeSdk()
        val policy = policy()

        policy.retry(error(500))
        // Each retry adds timeout × multiplier: 100 + 200 = 300, then 300 + 600 = 900.
        assertEquals(300, policy.currentTimeout)
        policy.retry(error(429))
        assertEquals(900, policy.currentTimeout)
        // A third failure goes past the two allowed retries and is rethrown.
        assertTrue(policy.retryThrows(error(503)))

        component.telemetryService().forceSendEvents()
        // The event for hitting the limit is buffered, so forceSendEvents is needed to send it.
        assertTrue(idleUntil { server.telemetryEvents.any { it.getString("type") == "NETWORK_REQUEST_RETRY_LIMIT_REACHED" } })
    }

    @Test
    fun `2xx, 304 and the listed client errors are not retried, no answer, other 4xx and 5xx are`() {
        initializeSdk()
        // Each of these is rethrown on the first call, and the timeout stays at 100 because no
        // backoff was applied.
        for (status in listOf(200, 204, 304, 400, 401, 403, 404, 413, 509)) {
            val policy = policy()
            if (!policy.retryThrows(error(status))) fail("$status was retried")
            assertEquals(100, policy.currentTimeout)
        }
        // null stands for a failure with no response at all, built from an IOException.
        for (status in listOf(null, 402, 409, 499, 500, 502)) {
            if (policy().retryThrows(error(status))) fail("$status was not retried")
        }
    }
}
