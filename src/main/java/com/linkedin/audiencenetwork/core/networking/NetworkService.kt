/*
 * Defines the contract for sending HttpRequests whose typed answers go to a listener, optionally
 * through interceptors. It also covers a key-value cache of serialized values with an optional
 * expiry time.
 */
package com.linkedin.audiencenetwork.core.networking

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

interface NetworkService {

    fun initialize(complete: (Boolean) -> Unit)

    fun isInitialized(): Boolean

    fun shutdown()

    /**
     * This is the single-interceptor form; null means none.
     */
    fun <T> execute(
        httpRequest: HttpRequest,
        httpResponseListener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor? = null
    )

    fun <T> execute(
        httpRequest: HttpRequest,
        httpResponseListener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    )

    fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T?

    /**
     * [ttl] is the time in epoch milliseconds at which the entry expires; null never expires.
     */
    fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?)

    /**
     * Returns a success flag instead of throwing.
     */
    fun removeDataFromCache(key: String): Boolean
}
