/*
 * Runs the network service on a Volley RequestQueue and also uses that queue's cache as a
 * key-value store for JSON-encoded data models. inject() must run before initialize(), execute()
 * or the cache methods, because those read the lateinit collaborators it sets. initialize() checks
 * and sets the initialized flag under the mutex and starts the queue, then reports the flag on the
 * main context; shutdown() clears the flag and stops the queue. execute() wraps the caller's
 * listener and request in Volley types and lets the interceptors decide whether the request is
 * queued or failed at once.
 */
package com.linkedin.audiencenetwork.networking.internal

import android.content.Context
import com.android.volley.Cache
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlin.coroutines.CoroutineContext

private const val VOLLEY_NETWORK_SERVICE_IMPL_TAG = "VolleyNetworkServiceImpl"

/**
 * This class is implementation of [NetworkService] using Volley as networking library.
 */
internal class VolleyNetworkServiceImpl(
    private val appContext: Context,
    private val gson: Gson,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext
) : NetworkService {
    /**
     * Set only by inject(); reading any of these before it throws
     * UninitializedPropertyAccessException, including inside coroutines launched by initialize()
     * or shutdown().
     */
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    private lateinit var logger: Logger
    private lateinit var telemetryService: TelemetryService
    /**
     * Makes concurrent initialize() calls run their check-and-set of the flag one at a time, so
     * the queue is started at most once per initialized period.
     */
    private lateinit var mutex: Mutex
    private lateinit var clock: Clock

    /**
     * Built at construction, so the cache methods work on this queue's cache whether or not
     * initialize() has run.
     */
    private val queue: RequestQueue = Volley.newRequestQueue(appContext)

    /**
     * Volatile because it is written on IO coroutines and read by isInitialized() from any thread.
     */
    @Volatile
    internal var isVolleyNetworkServiceInitialized = false

    /**
     * The callback receives true both on a fresh initialization and when already initialized; it
     * never receives false on this path.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "initialize() called" })

            mutex.withLock {
                if (isVolleyNetworkServiceInitialized) {
                    logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "Already initialized!" })
                } else {
                    var initializeScenario = ""

                    // If the shared preference flag is set from previous initialization,
                    // this is called for the shutdown scenario and we do not start queue.
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        // The flag is still set to true below, so callers see success even though
                        // the queue is not started.
                        initializeScenario = "for_shutdown"
                    } else {
                        queue.start()
                    }

                    isVolleyNetworkServiceInitialized = true
                    logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, {
                        "initialize($initializeScenario) success? $isVolleyNetworkServiceInitialized"
                    })
                }

                // Runs inside withLock, so a second initialize() waits until the first caller's
                // callback has returned.
                withContext(mainCoroutineContext) {
                    complete(isVolleyNetworkServiceInitialized)
                }
            }
        }
    }

    override fun isInitialized(): Boolean {
        return isVolleyNetworkServiceInitialized
    }

    override fun shutdown() {
        // Runs asynchronously and outside the mutex; the flag is cleared before stop(), so
        // isInitialized() can already be false while the queue is still running.
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "shutdown() called" })
            isVolleyNetworkServiceInitialized = false
            queue.stop()
        }
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    ) {
        // A null interceptor becomes an empty list, a non-null one a single-element list.
        execute(request, listener, responseClass, listOfNotNull(httpInterceptor))
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "execute(${request.url}) called" })

        // The caller's listener is wrapped together with the interceptors and request; the
        // unchecked casts only widen T to T? to fit VolleyHttpRequest's signature.
        val volleyResponseListener = VolleyResponseListener(httpInterceptors, request, listener)
        val volleyHttpRequest = VolleyHttpRequest(
            request,
            volleyResponseListener as HttpResponseListener<T?>,
            responseClass as Class<T?>,
            liUncaughtExceptionHandler,
            logger,
            gson,
            ioCoroutineContext,
            telemetryService
        )

        // Example: with interceptors [A, B], where A.shouldIntercept() is false and B's is true
        // but B.intercept() returns proceed=false, the third branch fires and nothing is queued.
        // intercept() runs only for interceptors that want to intercept, and any() stops at the
        // first refusal, so later interceptors are not asked. Reaching the last branch means every
        // intercepting interceptor ran intercept() once and agreed.
        if (httpInterceptors.isEmpty()) {
            logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "No HttpInterceptor for the request, adding it directly to RequestQueue" })
            logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "Executing network request: $request" })
            queue.add(volleyHttpRequest)
        } else if (httpInterceptors.none { it.shouldIntercept(request) }) {
            logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "HttpInterceptors doesn't require interception, adding the request to RequestQueue" })
            logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "Executing network request: $request" })
            queue.add(volleyHttpRequest)
        } else if (httpInterceptors.any { it.shouldIntercept(request) && !it.intercept(request).proceed }) {
            logger.warn(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "One of the HttpInterceptors doesn't want to proceed, returning the request" })
            // Reported synchronously on the calling thread to the original listener, bypassing the
            // Volley wrapper.
            listener.onFailure("One of the HttpInterceptors doesn't want to proceed, request is returned")
        } else {
            logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "All of the HttpInterceptors want to proceed, adding the request to RequestQueue with headers: ${request.headers}" })
            logger.debug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, { "Executing network request: $request" })
            queue.add(volleyHttpRequest)
        }
    }

    override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T? {
        return try {
            // A missing key, an expired entry or an entry without data yields null. Bytes are read
            // as UTF-8 to match putDataModelInCache().
            queue.cache.get(key)?.takeUnless { it.isExpired }?.data?.decodeToString()?.let { stringifiedDataModel ->
                Json.decodeFromString(deserializer, stringifiedDataModel)
            }
        } catch (ex: SerializationException) {
            // Only serialization errors are handled; the handler reports them, and if it returns,
            // the cache miss is reported as null.
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(VOLLEY_NETWORK_SERVICE_IMPL_TAG, throwable = ex)
            null
        }
    }

    /**
     * Encoding errors are not caught here and reach the caller, unlike in getCachedDataModel().
     */
    @Throws(SerializationException::class)
    override fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?) {
        val dataModelBytes = Json.encodeToString(serializer, value).encodeToByteArray()
        val cacheEntry =
            Cache.Entry().apply {
                data = dataModelBytes
                // Volley's Entry.isExpired compares ttl with the current wall-clock time, so the
                // stored ttl is read as an absolute epoch-millisecond expiry.
                lastModified = clock.getCurrentTimestamp().timestampInMillis
                // Without a given ttl the entry never expires
                this.ttl = ttl ?: Long.MAX_VALUE
            }

        queue.cache.put(key, cacheEntry)
    }

    override fun removeDataFromCache(key: String): Boolean {
        // Returns true whenever an entry is present, even an expired one, because expiry is not
        // checked here, unlike in getCachedDataModel().
        return queue.cache.get(key)?.let {
            queue.cache.remove(key)
            true
        } ?: false
    }

    /**
     * Must be called once before any other method. Every field it sets is used by initialize(),
     * shutdown(), execute() or the cache methods.
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.telemetryService = telemetryService
        this.mutex = mutex
        this.clock = clock
    }
}
