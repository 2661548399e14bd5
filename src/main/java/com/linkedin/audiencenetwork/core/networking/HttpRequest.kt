package com.linkedin.audiencenetwork.core.networking

/**
 * An HTTP request as the SDK describes it, whatever network library sends it.
 */
class HttpRequest(
    val method: Method,
    val url: String,
    val headers: MutableMap<String, String>,
    val body: Body?,
    val shouldRetryRequest: Boolean
) {
    /**
     * The ordinal is the method's number in the network library, so the order is fixed.
     */
    enum class Method { GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH }

    class Body(val contentType: String, val contentBlock: () -> String)

    override fun toString() = "HttpRequest(method=$method, url=$url, headers=${headers.keys})"
}
