/*
 * Turns a method, endpoint, headers, query map and body map into an HttpRequest. The URL is the
 * base from a system property, then the endpoint, then the encoded query. The body map is
 * serialized as JSON, and serialization errors go through the exception handler.
 */
package com.linkedin.audiencenetwork.core.internal.networking

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Builds requests to the ad server, whose base URL is the system property `lansdk.base.url`.
 */
internal object HttpRequestGenerator {

    /**
     * This property is read on every call, so changing it redirects later requests; without it,
     * the default below is used.
     */
    private const val BASE_URL_PROPERTY = "lansdk.base.url"
    private const val DEFAULT_BASE_URL = "http://localhost:8080"

    fun generate(
        method: HttpRequest.Method,
        endpointURL: String,
        headers: Map<String, String>,
        contentType: String,
        acceptType: String = "application/json",
        queryParameters: Map<String, String>,
        requestBody: Map<String, Any?>,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        shouldRetryOnFailure: Boolean = false
    ): HttpRequest {
        // Names and values are URL-form-encoded in UTF-8 and joined with "&"; for example {"a b":
        // "c&d"} becomes "a+b=c%26d".
        val query = queryParameters.entries.joinToString("&") { (name, value) ->
            "${URLEncoder.encode(name, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        val url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + endpointURL +
            if (query.isEmpty()) "" else "?$query"
        // An empty map still serializes to "{}", so the body is missing only if serialization
        // failed and the handler did not rethrow.
        val bodyText = try {
            JSONObject(requestBody).toString()
        } catch (e: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug("HttpRequestGenerator", throwable = e)
            null
        }
        // Accept is added last and so replaces any Accept in headers; the copy keeps later header
        // changes away from the caller's map.
        return HttpRequest(
            method,
            url,
            (headers + ("Accept" to acceptType)).toMutableMap(),
            bodyText?.let { HttpRequest.Body(contentType) { it } },
            shouldRetryOnFailure
        )
    }
}
