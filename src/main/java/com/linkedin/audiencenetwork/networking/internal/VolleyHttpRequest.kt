/*
 * Wraps a library HttpRequest as a Volley request whose parsed response is delivered as an
 * HttpResponse carrying the status code, headers and a body converted to the caller's requested
 * class. Volley calls getBody, getBodyContentType and getHeaders to send the request, then
 * parseNetworkResponse on its worker thread, then either deliverResponse or deliverError. Both
 * delivery methods hand the result to the listener inside a new coroutine on the IO context. A
 * retrying policy is attached at construction only when the request asks for retries.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * [Request] implementation that allows specifying the data model for the expected response.
 */
internal class VolleyHttpRequest<T : Any>(
    private val request: HttpRequest,
    internal val listener: HttpResponseListener<T?>,
    private val responseClass: Class<T?>,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler?,
    private val logger: Logger?,
    private val gson: Gson,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    telemetryService: TelemetryService
) : Request<HttpResponse<T?>>(request.method.ordinal, request.url, {}) {
    // Without this block Volley's own default retry policy applies; with it, connection and server
    // errors also go through VolleyRetryPolicy.
    init {
        if (request.shouldRetryRequest) {
            setRetryPolicy(VolleyRetryPolicy(telemetryService = telemetryService))
            setShouldRetryConnectionErrors(true)
            setShouldRetryServerErrors(true)
        }
    }

    override fun deliverError(error: VolleyError?) {
        // Listener callbacks run in the IO coroutine context rather than on the thread Volley
        // delivers on.
        CoroutineScope(ioCoroutineContext).launch {
            val errCode = error?.networkResponse?.statusCode
            // The failure message passed to the listener is the error's full stack trace text, not
            // just its message.
            val errMessage = error?.stackTraceToString()

            errMessage?.let {
                // A status code exists only when a response came back, e.g. a 404 gives
                // onFailure(trace, 404) while a timeout gives onFailure(trace).
                if (errCode != null) {
                    listener.onFailure(it, errCode)
                } else {
                    listener.onFailure(it)
                }
            }
        }
    }

    /**
     * The body content.
     */
    override fun getBody(): ByteArray {
        // The body block is invoked each time Volley asks for the body and is encoded with the
        // platform default charset; a request without a body sends an empty array.
        return request.body?.contentBlock?.invoke()?.toByteArray(Charset.defaultCharset())
            ?: ByteArray(0)
    }

    /**
     * The body content type.
     */
    override fun getBodyContentType(): String {
        return request.body?.contentType ?: super.getBodyContentType()
    }

    /**
     * The headers to be sent in the request.
     */
    override fun getHeaders(): Map<String, String> {
        return request.headers
    }

    /**
     * Called when filtering through the network response to extract the data model we wish to
     * receive as a response.
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<HttpResponse<T?>> {
        return try {
            if (response != null) {
                logger?.debug(LOG_TAG, {
                    "parseNetworkResponse() called; response: ${response.data}"
                })

                // Parsed body, status and headers are wrapped together, with a cache entry derived
                // from the response headers.
                Response.success(
                    HttpResponse(
                        statusCode = response.statusCode,
                        headers = response.headers,
                        body = parseNetworkResponse(response, responseClass)
                    ),
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            } else {
                Response.error(ParseError(response as NetworkResponse?))
            }
        } catch (e: Exception) {
            // Any parsing exception, such as malformed JSON, is reported and becomes a ParseError,
            // which Volley then routes to deliverError.
            liUncaughtExceptionHandler?.reportNonFatalAndThrowInDebug(LOG_TAG, throwable = e)

            Response.error(ParseError(e))
        }
    }

    /**
     * Deliver the de-serialized response to the listener.
     */
    override fun deliverResponse(response: HttpResponse<T?>) {
        CoroutineScope(ioCoroutineContext).launch {
            listener.onSuccess(response)
        }
    }

    // The checks run in order and the first match wins, so String and JSONObject are tested before
    // the general fallbacks.
    private fun parseNetworkResponse(
        response: NetworkResponse,
        responseClass: Class<T?>
    ): T? {
        @Suppress("UNCHECKED_CAST")
        return when {
            // Matches any class a String is an instance of, such as CharSequence, not only String
            // itself.
            responseClass.isInstance("") -> {
                logger?.debug(LOG_TAG, { "Parsing response as String" })

                String(response.data, Charsets.UTF_8) as? T
            }
            responseClass.isInstance(JSONObject()) -> {
                logger?.debug(LOG_TAG, { "Parsing response as JSONObject" })

                val jsonString = String(response.data, Charsets.UTF_8)
                // An empty body yields null instead of letting JSONObject throw on empty input.
                if (jsonString.isNotEmpty()) JSONObject(jsonString) else null
            }
            DataModel::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(LOG_TAG, { "Parsing response as ${responseClass.simpleName} data model" })

                val jsonString = String(response.data, Charsets.UTF_8)

                gson.fromJson(jsonString, responseClass)
            }
            // Every class not caught above and not assignable from ByteArray gets a stream; the
            // final cast turns the result into null when it is not a T.
            !ByteArray::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug(LOG_TAG, { "Parsing response as ByteArrayInputStream" })

                ByteArrayInputStream(response.data)
            }
            else -> {
                logger?.debug(LOG_TAG, { "Parsing response as ByteArray" })

                // The raw response bytes are returned unchanged, with no copy or decoding.
                response.data
            }
        } as? T
    }

    companion object {
        private const val LOG_TAG = "VolleyHttpRequest"
    }
}
