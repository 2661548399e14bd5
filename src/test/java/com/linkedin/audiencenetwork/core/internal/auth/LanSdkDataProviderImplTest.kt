/*
 * Checks the JSON client description that LanSdkDataProviderImpl builds from the app id, client
 * version, SDK version and authentication service. It also checks how the device name is formed
 * from Build brand and model, which Robolectric's ShadowBuild sets before each read.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.SdkTestBase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowBuild

class LanSdkDataProviderImplTest : SdkTestBase() {

    private lateinit var provider: LanSdkDataProviderImpl

    @Before
    fun initialize() {
        initializeSdk()
        // The SDK version is given with a "-beta-4" suffix so the publisher check can show it
        // reported as plain 1.2.3.
        provider = LanSdkDataProviderImpl("com.example.app", "3.1", "1.2.3-beta-4", component.authenticationService)
    }

    /**
     * Brand and model are set right before each read; the four different results below show that
     * they are read on every getLanSdkDevice call.
     */
    private fun deviceName(brand: String, model: String): String {
        ShadowBuild.setBrand(brand)
        ShadowBuild.setModel(model)
        return provider.getLanSdkDevice().deviceName
    }

    @Test
    fun `the client describes publisher, device and session`() {
        ShadowBuild.setBrand("acme")
        ShadowBuild.setModel("X1")
        val client = JSONObject(provider.getLanSdkClientInJSONFormat())

        assertEquals(component.authenticationService.getClientSessionUUID(), client.getString("clientSessionUUID"))
        val publisher = client.getJSONObject("lanSdkPublisher").getJSONObject("mobilePublisher")
        assertEquals("1.2.3", publisher.getString("lanSdkVersion"))
        assertEquals("3.1", publisher.getString("clientVersion"))
        assertEquals("com.example.app", publisher.getString("clientApplicationId"))
        assertEquals("Acme X1", client.getJSONObject("lanSdkDevice").getString("deviceName"))
    }

    @Test
    fun `device name rules`() {
        // Traced cases: an UNKNOWN model or brand gives "unknown"; a model that already starts
        // with the brand, in any case, is kept as is; otherwise the brand is capitalised and put
        // first, so acme plus X1 gives "Acme X1".
        assertEquals("unknown", deviceName("acme", "UNKNOWN"))
        assertEquals("unknown", deviceName("UNKNOWN", "X1"))
        assertEquals("ACME X1", deviceName("acme", "ACME X1"))
        assertEquals("Acme X1", deviceName("acme", "X1"))
    }
}
