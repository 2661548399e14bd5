package com.linkedin.audiencenetwork.core.networking

interface HttpResponseListener<T> {

    fun onSuccess(response: HttpResponse<T>)

    /**
     * [httpStatusCode] is [NO_HTTP_STATUS_CODE] when no answer came from the server.
     */
    fun onFailure(reason: String, httpStatusCode: Int = NO_HTTP_STATUS_CODE)

    companion object {
        const val NO_HTTP_STATUS_CODE = -1
    }
}
