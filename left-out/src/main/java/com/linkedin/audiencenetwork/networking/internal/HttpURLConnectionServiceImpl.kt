/*
 * Sends HTTP requests with HttpURLConnection on an I/O coroutine context and lets interceptors
 * stop a request before it is sent. The logger and mutex are lateinit, so inject must be called
 * before initialize, execute or shutdown. initialize and shutdown both change a shared volatile
 * flag, and initialize reports that flag on the main context. execute wraps the caller's listener
 * in a ResponseListener and hands the open connection to HttpURLConnectionHelper, which reads the
 * response and parses it with gson. The cache methods store nothing.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService

import java.net.HttpURLConnection
import java.net.URL

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

class HttpURLConnectionServiceImpl(
    internal val gson: Gson,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) : NetworkService {

    /**
     * Marked volatile so that isInitialized, which may be called from any thread, sees writes made
     * on the I/O coroutines.
     */
    @Volatile
    private var isHttpURLConnectionServiceInitialized = false
    private lateinit var mutex: Mutex
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    internal lateinit var logger: Logger

    /**
     * The callback runs on the main context while the mutex is still held, so a second initialize
     * call waits until the first callback has finished.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("HttpURLConnectionServiceImpl", { "initialize() called" })
            mutex.withLock {
                if (isHttpURLConnectionServiceInitialized) {
                    logger.debug("HttpURLConnectionServiceImpl", { "Already initialized!" })
                } else {
                    isHttpURLConnectionServiceInitialized = true
                }
                withContext(mainCoroutineContext) {
                    complete.invoke(isHttpURLConnectionServiceInitialized)
                }
            }
        }
    }

    /**
     * If any other method touches logger or mutex before this runs, Kotlin throws
     * UninitializedPropertyAccessException.
     */
    fun inject(liUncaughtExceptionHandler: LiUncaughtExceptionHandler, logger: Logger, mutex: Mutex) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.mutex = mutex
    }

    override fun isInitialized(): Boolean {
        return isHttpURLConnectionServiceInitialized
    }

    /**
     * The flag is cleared asynchronously and without the mutex, so isInitialized can still return
     * true just after shutdown returns.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("HttpURLConnectionServiceImpl", { "shutdown() called" })
            isHttpURLConnectionServiceInitialized = false
        }
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    ) {
        // listOfNotNull turns a null interceptor into an empty list, so with no interceptor the
        // request goes straight out.
        execute(request, listener, responseClass, listOfNotNull(httpInterceptor))
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        logger.debug("HttpURLConnectionServiceImpl", { "execute(${request.url}) called" })

        CoroutineScope(ioCoroutineContext).launch {
            // Interceptors run in list order. The first one that matches and declines to proceed
            // ends the coroutine with onFailure, and later interceptors are not consulted.
            httpInterceptors.forEach {
                if (it.shouldIntercept(request)) {
                    if (!it.intercept(request).proceed) {
                        logger.warn("HttpURLConnectionServiceImpl", { "One of the HttpInterceptors doesn't want to proceed, returning the request" })
                        listener.onFailure("One of the HttpInterceptors doesn't want to proceed, returning the request")
                        return@launch
                    }
                }
            }
            // Responses handled by the helper reach the caller through this wrapper. Exceptions
            // caught below go directly to the caller's listener.
            val restListener: HttpResponseListener<T> = ResponseListener(httpInterceptors, request, listener)
            val connection = URL(request.url).openConnection() as HttpURLConnection

            with(connection) {
                HttpURLConnectionHelper.addFieldsInRequest(this, request)

                try {
                    this.connect()
                    HttpURLConnectionHelper.handleNetworkResponse(this, responseClass, restListener, gson, logger)
                } catch (e: Exception) {
                    logger.error("HttpURLConnectionServiceImpl", { "Something went wrong. Reason: ${e.message}" })
                    listener.onFailure("Something went wrong. Reason: ${e.message}")
                } finally {
                    // disconnect runs after both success and failure, so the connection is
                    // released either way.
                    disconnect()
                }
            }
        }
    }

    // Caching is not supported by this implementation.
    override fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?) {
    }

    /**
     * Nothing is ever stored, so every lookup misses.
     */
    override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T? {
        return null
    }

    /**
     * Reports true even though no entry ever existed.
     */
    override fun removeDataFromCache(key: String): Boolean {
        return true
    }
}
