/*
 * Adds a bearer access token to every outgoing request and refreshes the token when the server
 * rejects it. If no token is cached, the request is refused with a retry message and a token fetch
 * starts in the background on the IO context, so the caller is not blocked. A 401 response revokes
 * the current token and starts a new fetch. The authentication service is resolved through dagger
 * Lazy on each call, not at construction.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse

import dagger.Lazy

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements [HttpInterceptor] to add accessToken in the outgoing request and to revoke accessToken
 * if the response has status '401'.
 */
internal class AuthHttpInterceptor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val authenticationService: Lazy<AuthenticationService>,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) : HttpInterceptor {

    /**
     * Returning true for every request means no request skips the token check.
     */
    override fun shouldIntercept(httpRequest: HttpRequest) = true

    override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
        val accessToken = authenticationService.get().getAccessToken()

        logger.debug(TAG) {
            "Intercepting network request: ${httpRequest.url} to add accessToken: ${if (accessToken != null) "<redacted>" else null}"
        }

        // A null token does not wait for a fetch: the fetch runs in a new coroutine scope and this
        // method returns at once.
        return if (accessToken != null) {
            httpRequest.headers["Authorization"] = "Bearer ${accessToken.token}"
            logger.debug(TAG) { "httpRequest: $httpRequest" }
            // True with a null message tells the caller the request may go out with the header
            // set.
            HttpInterceptResult(true, null)
        } else {
            // Trigger the request to fetch 'AccessToken'.
            CoroutineScope(ioCoroutineContext).launch {
                authenticationService.get().fetchAccessToken()
            }
            // returns HttpInterceptResult(false), so the request can be retried later
            HttpInterceptResult(
                false,
                "Failed to fetch 'AccessToken' from cache. " +
                    "Triggered the request to fetch 'AccessToken' from server, " +
                    "so retry this network request again after some time."
            )
        }
    }

    override fun <T> intercept(httpResponse: HttpResponse<T>) {
        if (httpResponse.statusCode == 401) {
            logger.debug(TAG) { "Intercepting network response: $httpResponse to revoke accessToken" }

            // The revoke is called synchronously before the fetch is launched, so it is always
            // issued before the refresh starts.
            authenticationService.get().revokeAccessToken()
            // Each 401 launches its own fetch here, so several rejected responses can start
            // several fetches.
            CoroutineScope(ioCoroutineContext).launch {
                authenticationService.get().fetchAccessToken()
            }
        }
    }

    companion object {
        private const val TAG = "AuthHttpInterceptor"
    }
}
