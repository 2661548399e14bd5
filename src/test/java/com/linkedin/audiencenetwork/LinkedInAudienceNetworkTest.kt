package com.linkedin.audiencenetwork

import android.os.Build
import android.util.Base64
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class LinkedInAudienceNetworkTest : SdkTestBase() {

    @Test
    fun `initialize fetches an access token and sets the bidder token`() {
        assertEquals(true, initializeSdk())

        assertTrue(LinkedInAudienceNetwork.isInitialized())
        assertEquals("1.0.0", LinkedInAudienceNetwork.getVersion())
        assertNotNull(LinkedInAudienceNetwork.bidderToken)
        // single() fails when there are zero requests or more than one.
        val tokenRequest = server.tokenRequests.single()
        // The request body carries the key as clientSecret and the client description as a JSON
        // string nested as lanSdkPublisher.mobilePublisher.
        assertEquals(apiKey, tokenRequest.getString("clientSecret"))
        val client = JSONObject(tokenRequest.getString("lanSdkClient"))
        assertEquals("1.0", client.getJSONObject("lanSdkPublisher").getJSONObject("mobilePublisher").getString("clientVersion"))
    }

    @Test
    fun `initialize with explicit contexts logs under the prefix tag at the chosen level`() {
        ShadowLog.clear()
        val initialized = await<Boolean> {
            // Uses the full overload: INFO level, graceful crash handling on, and "Host" as the
            // tag prefix.
            LinkedInAudienceNetwork.initialize(
                app, "1.0", apiKey, null, Dispatchers.Default, Dispatchers.Main, Dispatchers.IO,
                LogcatLoggingLevel.INFO, true, "Host", it
            )
        }

        assertEquals(true, initialized)
        val logs = ShadowLog.getLogs().filter { it.tag.startsWith("Host-") }
        assertTrue(logs.any { it.msg == "initialize(): Success!" })
        // Log.DEBUG is below Log.INFO, so any debug entry under the prefix would fail this.
        assertTrue(logs.none { it.type < android.util.Log.INFO })
    }

    @Test
    fun `the default overload writes nothing to logcat`() {
        ShadowLog.clear()
        assertEquals(true, initializeSdk())
        assertTrue(ShadowLog.getLogs().none { it.tag.startsWith("LanSdk") })
    }

    @Test
    fun `a refused API key gives false and no new bidder token`() {
        // The reference is captured first; assertSame then shows that the refused initialize left
        // the token object untouched.
        val bidderTokenBefore = LinkedInAudienceNetwork.bidderToken

        assertEquals(false, initializeSdk("unknown-key"))

        // isInitialized needs all three services to report initialized, so one failed step is
        // enough to give false.
        assertFalse(LinkedInAudienceNetwork.isInitialized())
        assertSame(bidderTokenBefore, LinkedInAudienceNetwork.bidderToken)
    }

    @Test
    fun `a repeated initialize answers true without a second token request`() {
        assertEquals(true, initializeSdk())
        assertEquals(true, initializeSdk())
        assertEquals(1, server.tokenRequests.size)
    }

    @Test
    fun `shutdown before any initialize runs in shutdown-only mode`() {
        assertEquals(true, await<Boolean> { LinkedInAudienceNetwork.shutdown(app, it) })

        assertTrue(server.tokenRequests.isEmpty())
        assertFalse(ServiceUtils.isInitializedForShutdown(app))
        assertFalse(LinkedInAudienceNetwork.isInitialized())
    }

    @Test
    fun `shutdown after initialize stops the SDK and a later initialize works again`() {
        assertEquals(true, initializeSdk())

        assertEquals(true, await<Boolean> { LinkedInAudienceNetwork.shutdown(app, it) })
        assertFalse(LinkedInAudienceNetwork.isInitialized())

        // Shutdown dropped the component, so this builds a new one and fetches again: two requests
        // in all.
        assertEquals(true, initializeSdk())
        assertTrue(LinkedInAudienceNetwork.isInitialized())
        assertEquals(2, server.tokenRequests.size)
    }

    @Test
    fun `the bidder token encodes the app and device and its telemetry is sent at once`() {
        assertEquals(true, initializeSdk())
        // Clears the events from initialize so only those caused by the fetch below are matched.
        server.telemetryEvents.clear()

        // Calls the core service directly; runBlocking waits for the suspend call on the test
        // thread.
        val token = runBlocking { CoreServiceProvider.service!!.fetchBidderToken() }

        // Reverses BidderTokenProvider: Base64 without wrapping, then JSON.
        val decoded = JSONObject(String(Base64.decode(token, Base64.NO_WRAP)))
        assertEquals(app.packageName, decoded.getString("packageName"))
        assertEquals(Build.VERSION.SDK_INT, decoded.getInt("apiLevel"))
        assertFalse(token.contains('\n'))
        // idleUntil returns the final check, so this fails if the event does not arrive before the
        // timeout.
        assertTrue(idleUntil { server.telemetryEvents.any { it.getString("type") == "BIDDER_TOKEN_GENERATION_COMPLETE" } })
    }
}
