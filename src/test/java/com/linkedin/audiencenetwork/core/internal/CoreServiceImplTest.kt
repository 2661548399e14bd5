/*
 * Checks that the core service shares the ConnectivityManager callbacks, as Robolectric records
 * them, among every subscriber added through addNetworkCallback. Events fired on those system
 * callbacks reach each subscriber, and the system registration is gone once the last subscriber is
 * removed. The tests also cover subscribers that remove themselves while they are being notified,
 * and an app that lacks ACCESS_NETWORK_STATE. Each test initializes the SDK first and then takes
 * the service from CoreServiceProvider.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class CoreServiceImplTest : SdkTestBase() {

    /**
     * Records each network it is told about. When leave is set, it calls leave on itself from
     * inside onAvailable, which is how a subscriber unsubscribes during dispatch.
     */
    private class Subscriber(private val leave: ((NetworkCallback) -> Unit)? = null) : NetworkCallback() {
        val available = mutableListOf<Network>()
        override fun onAvailable(network: Network) {
            available.add(network)
            leave?.invoke(this)
        }
    }

    /**
     * Read fresh from the Robolectric shadow on each access, so every assertion sees the
     * registrations as they stand at that moment.
     */
    private val systemCallbacks
        get() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks

    @Test
    fun `one system callback fans events out to every subscriber until the last one leaves`() {
        initializeSdk()
        val core = CoreServiceProvider.service!!
        val first = Subscriber()
        val second = Subscriber()
        core.addNetworkCallback(first)
        core.addNetworkCallback(second)

        val network = ShadowNetwork.newInstance(7)
        systemCallbacks.forEach { it.onAvailable(network) }
        assertEquals(listOf(network), first.available)
        assertEquals(listOf(network), second.available)

        core.removeNetworkCallback(first)
        // After one of the two subscribers leaves, exactly one system callback is still
        // registered.
        assertEquals(1, systemCallbacks.size)
        core.removeNetworkCallback(second)
        assertTrue(systemCallbacks.isEmpty())
    }

    @Test
    fun `subscribers may leave from within their own callback`() {
        initializeSdk()
        val core = CoreServiceProvider.service!!
        val subscribers = List(2) { Subscriber(core::removeNetworkCallback) }
        subscribers.forEach(core::addNetworkCallback)

        val network = ShadowNetwork.newInstance(7)
        // toList copies the callbacks first, because each subscriber removes itself inside
        // onAvailable and the list can shrink while it is being walked.
        systemCallbacks.toList().forEach { it.onAvailable(network) }

        subscribers.forEach { assertEquals(listOf(network), it.available) }
        assertTrue(systemCallbacks.isEmpty())
    }

    @Test
    fun `no system callback without ACCESS_NETWORK_STATE`() {
        // The permission is denied before initializeSdk, so the service starts up without it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        initializeSdk()

        CoreServiceProvider.service!!.addNetworkCallback(Subscriber())

        assertTrue(systemCallbacks.isEmpty())
    }
}
