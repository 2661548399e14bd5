/*
 * Tests the network service against the test server: sending method, headers and body, an
 * interceptor refusal, parsing answers into each response class, HTTP errors, and the data-model
 * cache. The execute helper runs a request with an Answer and idles until that Answer holds a
 * response or a failure status. Setup asserts that the SDK initialized and clears the token
 * requests made during startup, so each test counts only its own.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import java.io.InputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class VolleyNetworkServiceImplTest : SdkTestBase() {

    /**
     * Matches the server's {"value":"ok"} answer and is used to check parsing into a data model
     * class.
     */
    data class OkAnswer(val value: String) : DataModel

    private val network get() = component.networkService

    /**
     * POST to the token endpoint with action=create; the body comes from a lambda that puts the
     * API key under clientSecret.
     */
    private fun tokenRequest() = HttpRequest(
        HttpRequest.Method.POST,
        "${server.baseUrl}/lanSdkAccessTokens?action=create",
        mutableMapOf("X-Test" to "yes"),
        HttpRequest.Body("text/plain") { JSONObject().put("clientSecret", apiKey).toString() },
        false
    )

    private fun adRequest() = HttpRequest(
        HttpRequest.Method.GET,
        "${server.baseUrl}/ads",
        mutableMapOf("Authorization" to "Bearer ${component.authenticationService.getAccessToken()!!.token}"),
        null,
        false
    )

    private fun <T> execute(request: HttpRequest, responseClass: Class<T>): Answer<T> {
        val answer = Answer<T>()
        network.execute(request, answer, responseClass)
        // The result of idleUntil is not checked here; callers assert on the Answer fields, so a
        // timeout shows up as a null in those assertions.
        idleUntil { answer.response != null || answer.failureStatus != null }
        return answer
    }

    @Before
    fun initialize() {
        assertEquals(true, initializeSdk())
        // Drops the request made during initialization so single() sees only this test's request.
        server.tokenRequests.clear()
    }

    @Test
    fun `execute sends method, headers and body and parses the answer`() {
        val answer = execute(tokenRequest(), JSONObject::class.java)

        assertEquals(200, answer.response!!.statusCode)
        // The server wraps the token in "value", so the parsed body holds value.token.
        assertTrue(answer.response!!.body!!.getJSONObject("value").has("token"))
        assertEquals(apiKey, server.tokenRequests.single().getString("clientSecret"))
    }

    @Test
    fun `an interceptor refusal sends nothing`() {
        val refusing = object : HttpInterceptor {
            override fun shouldIntercept(httpRequest: HttpRequest) = true
            // Returning false with a message refuses the request, which then fails with -1 and
            // never reaches the server.
            override fun intercept(httpRequest: HttpRequest) = HttpInterceptResult(false, "no")
            override fun <T> intercept(httpResponse: HttpResponse<T>) = Unit
        }
        val answer = Answer<JSONObject>()

        network.execute(tokenRequest(), answer, JSONObject::class.java, refusing)
        // Waits 300 ms on a condition that never holds, giving a request that should not be sent
        // time to arrive.
        idleUntil(300) { false }

        assertEquals(-1, answer.failureStatus)
        assertTrue(server.tokenRequests.isEmpty())
    }

    @Test
    fun `each response class parses the answer`() {
        // The same answer parsed as String, JSONObject, data model, stream and bytes; each call
        // sends a new request.
        assertEquals("""{"value":"ok"}""", execute(adRequest(), String::class.java).response!!.body)
        assertEquals("ok", execute(adRequest(), JSONObject::class.java).response!!.body!!.getString("value"))
        assertEquals(OkAnswer("ok"), execute(adRequest(), OkAnswer::class.java).response!!.body)
        assertEquals("""{"value":"ok"}""", execute(adRequest(), InputStream::class.java).response!!.body!!.reader().readText())
        assertArrayEquals("""{"value":"ok"}""".toByteArray(), execute(adRequest(), ByteArray::class.java).response!!.body)
    }

    @Test
    fun `an HTTP error reaches onFailure with its status`() {
        // No Authorization header, so the server answers 401 and onFailure receives that status.
        val request = HttpRequest(HttpRequest.Method.GET, "${server.baseUrl}/ads", mutableMapOf(), null, false)

        assertEquals(401, execute(request, String::class.java).failureStatus)
    }

    @Test
    fun `the data-model cache puts, gets, removes and expires`() {
        val token = AccessToken("cached", 1L)
        // A null expiry keeps the entry readable even though the token's own expiresAt is 1, so
        // the cache does not look at that field.
        network.putDataModelInCache("key", AccessToken.serializer(), token, null)
        assertEquals(token, network.getCachedDataModel("key", AccessToken.serializer()))

        assertTrue(network.removeDataFromCache("key"))
        assertNull(network.getCachedDataModel("key", AccessToken.serializer()))
        // Removing a key that is already gone returns false.
        assertFalse(network.removeDataFromCache("key"))

        // An expiry one millisecond in the past makes getCachedDataModel return null.
        network.putDataModelInCache("old", AccessToken.serializer(), token, System.currentTimeMillis() - 1)
        assertNull(network.getCachedDataModel("old", AccessToken.serializer()))
    }
}
