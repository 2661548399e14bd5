/*
 * A status code with optional headers and a typed body.
 */
package com.linkedin.audiencenetwork.core.networking

data class HttpResponse<T>(
    val statusCode: Int,
    val headers: Map<String, String>?,
    val body: T?
)
