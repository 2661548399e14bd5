/*
 * Authenticates the SDK by posting the client's JSON description and API key to
 * "/lanSdkAccessTokens" and turning the response into an AccessToken. The token is kept both in
 * memory and in the network service's cache under "x-li-access-token", and reads try memory before
 * the cache. A random client session UUID is also kept in memory and persisted to the key-value
 * store so it can be restored later. initialize runs on the IO context under the mutex: it
 * restores or creates the UUID, suspends on fetchAccessToken, and then reports the result on the
 * main context. revokeAccessToken and shutdown clear the token from memory and cache and rotate
 * the UUID.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.content.Context
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.util.UUID
import javax.inject.Provider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Concrete implementation of the [AuthenticationService] interface.
 */
class AuthenticationServiceImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") internal val logger: Logger,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    @ModuleType("CORE_MODULE") private val keyValueStore: KeyValueStore,
    @SdkProperty("CLIENT_API_KEY") private val clientApiKey: String,
    internal val networkService: NetworkService,
    internal val accessTokenBuilder: AccessTokenBuilder,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>,
    internal val telemetryService: TelemetryService,
    internal val clock: Clock
) : AuthenticationService {
    /**
     * Marked volatile because initialize and shutdown write it from IO coroutines. isInitialized()
     * never reads this flag; it checks the token's expiry instead.
     */
    @Volatile
    internal var isAuthenticationServiceInitialized = false

    /**
     * Last [AccessToken] fetched from the server, kept in memory.
     */
    internal var accessTokenInMemory: AccessToken? = null

    /**
     * Keeps its initial value until initialize restores it or refreshClientSessionUUID assigns a
     * new one.
     */
    private var clientSessionUUID: String = ""

    /**
     * Refreshes randomly generated ClientSessionUUID and persists it.
     */
    private fun refreshClientSessionUUID() {
        // The in-memory value changes at once, so getClientSessionUUID sees the new UUID right
        // away.
        clientSessionUUID = UUID.randomUUID().toString()
        // Persisting is fire-and-forget on a new IO scope, so a store read made straight after
        // this call may still return the previous UUID.
        CoroutineScope(ioCoroutineContext).launch {
            keyValueStore.put("CLIENT_SESSION_UUID", clientSessionUUID)
        }
    }

    ///region <Public methods>

    /**
     * Tries to fetch [AccessToken] from the server for given [clientApiKey] and caches it.
     *
     * @return [AccessToken] object (can be `null` if request fails)
     */
    override suspend fun fetchAccessToken(): AccessToken? = withContext(ioCoroutineContext) {
        // Builds an action-style POST ("action=create") whose body carries the client JSON and the
        // API key; shouldRetryOnFailure is passed through to the generator.
        val httpRequest = HttpRequestGenerator.generate(
            HttpRequest.Method.POST,
            "/lanSdkAccessTokens",
            mapOf("X-RestLi-Method" to "action"),
            "text/plain",
            "application/json",
            mapOf("action" to "create"),
            mapOf(
                "lanSdkClient" to lanSdkDataProvider.get().getLanSdkClientInJSONFormat(),
                "clientSecret" to clientApiKey
            ),
            liUncaughtExceptionHandler = liUncaughtExceptionHandler,
            shouldRetryOnFailure = true
        )
        // Bridges the callback-based execute into a suspension. Each listener path resumes only
        // while the continuation is still active, so a coroutine cancelled in the meantime is not
        // resumed.
        suspendCancellableCoroutine<AccessToken?> { continuation ->
            networkService.execute(
                httpRequest,
                object : HttpResponseListener<JSONObject> {
                    // A network failure is reported as critical telemetry, and the suspended
                    // caller receives null.
                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        telemetryService.reportEvent(
                            TelemetryEvent(
                                TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED,
                                TelemetryEventSeverity.CRITICAL,
                                clock.getCurrentTimestamp().timestampInMillis,
                                "Failed to fetch 'AccessToken' " +
                                    "from server; reason: $reason, httpStatusCode: $httpStatusCode"
                            )
                        )
                        if (continuation.isActive) continuation.resume(null, null)
                    }

                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        logger.debug("AuthenticationServiceImpl", {
                            "onSuccess(response: $response)"
                        })
                        // A success callback with no body is treated as a failure, in the else
                        // branch below.
                        val responseJson: JSONObject? = response.body
                        if (responseJson != null) {
                            // The token object is expected to be wrapped under the "value" key of
                            // the response.
                            val wrappedAccessToken: JSONObject =
                                responseJson.getJSONObject("value")
                            val accessToken =
                                accessTokenBuilder.build(wrappedAccessToken)
                            // Stored in memory first and then in the network cache with the
                            // token's own expiration time, so getAccessToken can still find it
                            // through the cache when accessTokenInMemory is null.
                            accessTokenInMemory = accessToken
                            networkService.putDataModelInCache(
                                "x-li-access-token",
                                AccessToken.serializer(),
                                accessToken,
                                accessToken.expirationTimeInMillis()
                            )
                            if (continuation.isActive) continuation.resume(accessToken, null)
                        } else {
                            // Uses the same telemetry event type as a network failure, told apart
                            // only by its message.
                            telemetryService.reportEvent(
                                TelemetryEvent(
                                    TelemetryEventType.ACCESS_TOKEN_FETCH_FAILED,
                                    TelemetryEventSeverity.CRITICAL,
                                    clock.getCurrentTimestamp().timestampInMillis,
                                    "Failed to fetch 'AccessToken' " +
                                        "from server; reason: Response body is null"
                                )
                            )
                            if (continuation.isActive) continuation.resume(null, null)
                        }
                    }
                },
                JSONObject::class.java
            )
        }
    }

    /**
     * Returns the in-memory [AccessToken], falling back to the network cache.
     *
     * @return [AccessToken] object (can be `null`)
     */
    override fun getAccessToken(): AccessToken? {
        // The cache is consulted only when no token is held in memory. No expiry check is made
        // here; callers such as isInitialized do that.
        val accessToken = accessTokenInMemory
            ?: networkService.getCachedDataModel("x-li-access-token", AccessToken.serializer())
        if (accessToken == null) {
            // The warning is sent only when neither memory nor the cache yields a token.
            telemetryService.reportEvent(
                TelemetryEvent(
                    TelemetryEventType.ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
                    TelemetryEventSeverity.WARNING,
                    clock.getCurrentTimestamp().timestampInMillis,
                    "Couldn't read 'AccessToken' from network cache"
                )
            )
        }
        return accessToken
    }

    override fun getClientSessionUUID(): String {
        return clientSessionUUID
    }

    /**
     * Initialises the authentication service by restoring the client session UUID
     * and fetching a new access token, unless already initialised.
     *
     * Reports to [complete] on the main context whether the service is initialised.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        // Returns immediately; the outcome is delivered only through complete, after the IO work
        // finishes.
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("AuthenticationServiceImpl", { "initialize() called" })
            // The lock serialises overlapping initialize calls, so only the first one fetches a
            // token. Later callers wait, then are told the current flag value.
            mutex.withLock {
                if (isAuthenticationServiceInitialized) {
                    logger.debug("AuthenticationServiceImpl", { "Already initialized!" })
                } else {
                    var reason = ""
                    // In shutdown mode the flag is set without fetching a token or touching the
                    // UUID, and "for_shutdown" only appears in the log line.
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        isAuthenticationServiceInitialized = true
                        reason = "for_shutdown"
                    } else {
                        val clientSessionUUIDString =
                            keyValueStore.getString("CLIENT_SESSION_UUID")
                        // A stored, non-empty UUID is reused. A null or empty value makes
                        // refreshClientSessionUUID generate a new UUID and persist it.
                        if (!clientSessionUUIDString.isNullOrEmpty()) {
                            clientSessionUUID = clientSessionUUIDString
                        } else {
                            refreshClientSessionUUID()
                        }
                        // Suspends until the network callback resumes. The flag becomes true only
                        // when a non-null token comes back.
                        isAuthenticationServiceInitialized = fetchAccessToken() != null
                    }
                    logger.debug("AuthenticationServiceImpl", {
                        "initialize($reason) " +
                            "success? $isAuthenticationServiceInitialized"
                    })
                }
                // Invoked in both branches while the mutex is still held, so a queued initialize
                // runs only after this callback returns.
                withContext(mainCoroutineContext) {
                    complete(isAuthenticationServiceInitialized)
                }
            }
        }
    }

    /**
     * Returns boolean value that indicates if access token is valid.
     *
     * @return True if an [AccessToken] exists and has not expired, false otherwise
     */
    override fun isInitialized(): Boolean {
        // Independent of isAuthenticationServiceInitialized. A token that is present but for which
        // hasExpired(now) returns true gives false, even after a successful initialize.
        val accessToken: AccessToken? = getAccessToken()
        return if (accessToken != null) {
            !accessToken.hasExpired(clock.getCurrentTimestamp().timestampInMillis)
        } else {
            false
        }
    }

    /**
     * Refreshes the client session UUID and deletes the access token from memory and cache.
     *
     * @return true if the access token was successfully removed from cache, else false
     */
    override fun revokeAccessToken(): Boolean {
        // The UUID is rotated before the token is cleared, so the next fetched token is used under
        // a new session id.
        refreshClientSessionUUID()
        // Cleared from memory before the cache removal, so getAccessToken cannot return this token
        // from memory.
        accessTokenInMemory = null
        // The return value reflects only the cache removal, not the in-memory reset.
        return networkService.removeDataFromCache("x-li-access-token")
    }

    override fun shutdown() {
        // Runs asynchronously on IO, and the caller is not told when it has finished.
        CoroutineScope(ioCoroutineContext).launch {
            logger.info("AuthenticationServiceImpl", { "shutdown() called" })
            // Clearing the flag lets a later initialize run a fresh token fetch instead of logging
            // "Already initialized!".
            isAuthenticationServiceInitialized = false
            revokeAccessToken()
        }
    }

    ///endregion
}
