/*
 * Exercises the authentication service against the test server: fetching and caching access
 * tokens, revoking them, and the interceptor that gates requests. The tests set
 * AuthenticationServiceImpl's accessTokenInMemory and use its networkService directly to reach the
 * in-memory, cached and expired cases. Each access to interceptor builds a new AuthHttpInterceptor
 * from the component's logger and a Lazy over the authentication service. It is passed to
 * networkService.execute with an Answer that records the response or the failure status, and
 * idleUntil waits for results that arrive asynchronously.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.google.gson.Gson
import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import dagger.Lazy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class AuthenticationServiceImplTest : SdkTestBase() {

    /**
     * Cast to the implementation so the tests can reach accessTokenInMemory and networkService.
     */
    private val auth get() = component.authenticationService as AuthenticationServiceImpl

    private val interceptor
        get() = AuthHttpInterceptor(component.logcatLogger(), Lazy { component.authenticationService }, Dispatchers.IO)

    /**
     * Carries no Authorization header, so any token the server sees must come from the
     * interceptor.
     */
    private fun adRequest() = HttpRequest(HttpRequest.Method.GET, "${server.baseUrl}/ads", mutableMapOf(), null, false)

    @Before
    fun initialize() {
        // Every test starts from an initialized SDK, which has already requested one token.
        assertEquals(true, initializeSdk())
    }

    @Test
    fun `fetch gives a token the server issued and initialize keeps the session UUID`() {
        val token = runBlocking { auth.fetchAccessToken() }!!

        assertEquals(token, auth.getAccessToken())
        assertTrue(auth.isInitialized())
        // Two token requests: one made by initializeSdk and one made by this explicit fetch.
        assertEquals(2, server.tokenRequests.size)
        // A separate store opened under the same "core" name reads what the service persisted,
        // showing that the session UUID is kept in storage.
        val store = KeyValueStoreImpl(
            app, "core", component.logcatLogger(), Dispatchers.IO,
            LiUncaughtExceptionHandler(component.logcatLogger(), true), Mutex(), Gson()
        )
        assertEquals(auth.getClientSessionUUID(), runBlocking { store.getString("CLIENT_SESSION_UUID") })
    }

    @Test
    fun `the cached token is read back once the in-memory one is gone`() {
        val token = auth.getAccessToken()

        // Clearing the in-memory copy makes getAccessToken fall back to the network cache.
        auth.accessTokenInMemory = null

        assertEquals(token, auth.getAccessToken())
    }

    @Test
    fun `revoke removes the token and changes the client session UUID`() {
        val sessionUUID = auth.getClientSessionUUID()

        assertTrue(auth.revokeAccessToken())

        assertNull(auth.getAccessToken())
        assertFalse(auth.isInitialized())
        assertNotEquals(sessionUUID, auth.getClientSessionUUID())
    }

    @Test
    fun `an expired token is not returned from the cache`() {
        val expiredAt = System.currentTimeMillis() - 1
        // Puts a token that expired one millisecond ago under x-li-access-token, then drops the
        // in-memory copy so only the cache can answer.
        auth.networkService.putDataModelInCache("x-li-access-token", AccessToken.serializer(), AccessToken("old", expiredAt), expiredAt)
        auth.accessTokenInMemory = null

        assertNull(auth.getAccessToken())
        assertFalse(auth.isInitialized())
    }

    @Test
    fun `the interceptor adds the token to an authorized request`() {
        val answer = Answer<String>()

        auth.networkService.execute(adRequest(), answer, String::class.java, interceptor)

        assertTrue(idleUntil { answer.response != null })
        assertEquals("""{"value":"ok"}""", answer.response!!.body)
        assertEquals(listOf("/ads"), server.authorizedRequests)
    }

    @Test
    fun `the interceptor refuses a request without a token and starts a fetch`() {
        auth.revokeAccessToken()
        val answer = Answer<String>()

        auth.networkService.execute(adRequest(), answer, String::class.java, interceptor)

        // The refusal is already recorded as status -1 when execute returns, before any idling.
        assertEquals(-1, answer.failureStatus)
        assertTrue(idleUntil { auth.getAccessToken() != null })
        // The refused request still starts a fetch: the token from initialization plus this new
        // one make two requests.
        assertEquals(2, server.tokenRequests.size)
        assertTrue(server.authorizedRequests.isEmpty())
    }

    @Test
    fun `a 401 answer revokes the token and fetches a new one`() {
        // A token the server never issued, valid locally for a minute, so the interceptor attaches
        // it and the server answers 401.
        auth.accessTokenInMemory = AccessToken("not-issued", System.currentTimeMillis() + 60_000)
        val answer = Answer<String>()

        auth.networkService.execute(adRequest(), answer, String::class.java, interceptor)

        assertTrue(idleUntil { answer.failureStatus != null })
        assertEquals(401, answer.failureStatus)
        // Waits for both the second token request and a stored token, so the new token is not read
        // before it is saved.
        assertTrue(idleUntil { server.tokenRequests.size == 2 && auth.getAccessToken() != null })
        assertNotEquals("not-issued", auth.getAccessToken()!!.token)
    }
}
