/*
 * Tests how the telemetry service buffers events by severity and posts them in batches to the test
 * server. A batch goes out when a severity's buffer reaches its threshold, on forceSend for one
 * severity, on forceSendEvents for all of them, or when the app trims memory. A refused batch
 * stays buffered, and shutdown discards what is buffered. Setup waits for the bidder-token event
 * sent during initialization so it cannot be mistaken for a test's own events.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import android.content.ComponentCallbacks2
import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class TelemetryServiceImplTest : SdkTestBase() {

    /**
     * Taken from the component on each use.
     */
    private val telemetry get() = component.telemetryService()

    /**
     * Every event here has type ACCESS_TOKEN_FETCH_FAILED and timestamp 1, which received uses to
     * pick out this test's events.
     */
    private fun event(severity: TelemetryEventSeverity, message: String = "test event") =
        TelemetryEvent(TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED, severity, 1L, message)

    /** Counts this test's events only: an earlier test's SDK may still be sending its own. */
    private fun received(severity: TelemetryEventSeverity) =
        server.telemetryEvents.count { it.getString("severity") == severity.name && it.getLong("timestamp") == 1L }

    /** Lets a send that should not happen have its chance to. */
    private fun settle() = idleUntil(300) { false }

    @Before
    fun initialize() {
        initializeSdk()
        // initialize force-sends the bidder token's event: let that batch be sent and cleared.
        idleUntil { server.telemetryEvents.any { it.getString("type") == "BIDDER_TOKEN_GENERATION_COMPLETE" } }
        settle()
    }

    @Test
    fun `fifteen INFO events are sent as one batch`() {
        // Fourteen INFO events stay buffered; the fifteenth reaches the threshold and the whole
        // batch goes out.
        repeat(14) { telemetry.reportEvent(event(TelemetryEventSeverity.INFO, "info $it")) }
        settle()
        assertEquals(0, received(TelemetryEventSeverity.INFO))

        telemetry.reportEvent(event(TelemetryEventSeverity.INFO, "info 14"))

        assertTrue(idleUntil { received(TelemetryEventSeverity.INFO) == 15 })
        // The first event this test receives is "info 0", so the batch keeps the order in which
        // events were reported.
        assertEquals("info 0", server.telemetryEvents.first { it.getLong("timestamp") == 1L }.getString("message"))
    }

    @Test
    fun `events reported while a batch is in flight are each sent once`() {
        // Twenty events: fifteen go out as a batch, and the rest, reported around that send, must
        // stay buffered until forceSendEvents.
        repeat(20) { telemetry.reportEvent(event(TelemetryEventSeverity.INFO, "info $it")) }
        idleUntil { received(TelemetryEventSeverity.INFO) >= 15 }
        settle()

        telemetry.forceSendEvents()

        assertTrue(idleUntil { received(TelemetryEventSeverity.INFO) >= 20 })
        settle()
        val messages = server.telemetryEvents.filter { it.getLong("timestamp") == 1L }.map { it.getString("message") }
        // Sorting both lists means each of the twenty messages must appear exactly once, with no
        // loss and no duplicate.
        assertEquals(List(20) { "info $it" }.sorted(), messages.sorted())
    }

    @Test
    fun `four CRITICAL events send nothing and the fifth sends the batch`() {
        repeat(4) { telemetry.reportEvent(event(TelemetryEventSeverity.CRITICAL)) }
        settle()
        assertEquals(0, received(TelemetryEventSeverity.CRITICAL))

        telemetry.reportEvent(event(TelemetryEventSeverity.CRITICAL))

        assertTrue(idleUntil { received(TelemetryEventSeverity.CRITICAL) == 5 })
    }

    @Test
    fun `forceSend sends that severity at once and forceSendEvents flushes every buffer`() {
        telemetry.reportEvent(event(TelemetryEventSeverity.INFO))
        // forceSend flushes only the WARNING buffer; the INFO event waits for forceSendEvents.
        telemetry.reportEvent(event(TelemetryEventSeverity.WARNING), forceSend = true)
        assertTrue(idleUntil { received(TelemetryEventSeverity.WARNING) == 1 })
        assertEquals(0, received(TelemetryEventSeverity.INFO))

        telemetry.forceSendEvents()

        assertTrue(idleUntil { received(TelemetryEventSeverity.INFO) == 1 })
    }

    @Test
    fun `a refused batch stays buffered and goes out with the next`() {
        // Binding port 0 and closing the socket at once yields a port where nothing listens, so
        // sends to it are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Pointing lansdk.base.url at that port makes the batch triggered by the fifth CRITICAL
        // event fail.
        System.setProperty("lansdk.base.url", "http://127.0.0.1:$closedPort")
        repeat(5) { telemetry.reportEvent(event(TelemetryEventSeverity.CRITICAL)) }
        settle()

        System.setProperty("lansdk.base.url", server.baseUrl)
        telemetry.reportEvent(event(TelemetryEventSeverity.CRITICAL))

        // Six received means the five refused events were kept and went out with the sixth, whose
        // arrival triggered the send.
        assertTrue(idleUntil { received(TelemetryEventSeverity.CRITICAL) == 6 })
    }

    @Test
    fun `the app component callback flushes the buffers`() {
        telemetry.reportEvent(event(TelemetryEventSeverity.WARNING))

        // TRIM_MEMORY_UI_HIDDEN sent to the application reaches the service, which flushes the
        // buffered WARNING event.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)

        assertTrue(idleUntil { received(TelemetryEventSeverity.WARNING) == 1 })
    }

    @Test
    fun `shutdown discards the buffered events`() {
        telemetry.reportEvent(event(TelemetryEventSeverity.WARNING))
        telemetry.shutdown()
        settle()

        // After shutdown, even a forced flush sends none of this test's events.
        telemetry.forceSendEvents()
        settle()

        assertFalse(server.telemetryEvents.any { it.getLong("timestamp") == 1L })
    }
}
