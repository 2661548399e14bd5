/*
 * Wraps a caller's listener so the request's interceptors see each answer before the caller does.
 * Only interceptors whose shouldIntercept accepts the original request are shown the answer. An
 * HTTP failure is shown to them as a response with no headers or body, and the caller is told in
 * every case.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener

/**
 * Shows every answer, success or HTTP failure, to the interceptors of [request] before [listener].
 */
internal class VolleyResponseListener<T>(
    private val httpInterceptors: List<HttpInterceptor>,
    private val request: HttpRequest,
    private val listener: HttpResponseListener<T>
) : HttpResponseListener<T> {

    override fun onSuccess(response: HttpResponse<T>) {
        intercept(response)
        listener.onSuccess(response)
    }

    override fun onFailure(reason: String, httpStatusCode: Int) {
        // -1 means no server answer, so interceptors are skipped; a 401, for example, is shown to
        // them as HttpResponse(401, null, null).
        if (httpStatusCode != HttpResponseListener.NO_HTTP_STATUS_CODE) {
            intercept(HttpResponse<T>(httpStatusCode, null, null))
        }
        listener.onFailure(reason, httpStatusCode)
    }

    private fun intercept(response: HttpResponse<T>) {
        // shouldIntercept is evaluated again for each answer.
        httpInterceptors.filter { it.shouldIntercept(request) }.forEach { it.intercept(response) }
    }
}
