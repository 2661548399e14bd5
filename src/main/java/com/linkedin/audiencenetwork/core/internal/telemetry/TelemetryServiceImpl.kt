/*
 * Buffers telemetry events by severity and posts them in batches to the server. reportEvent logs
 * each event, turns it into a JsonObject and adds it to that severity's deque. Once the deque
 * reaches its threshold, or the caller forces it, sendEvents drains the deque and starts an IO
 * coroutine that builds a POST request and passes it to networkService. forceSendEvents drains all
 * three deques, and the constructor registers it as an app component callback. A failed batch goes
 * back into its deque, and shutdown discards whatever is still buffered.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import javax.inject.Provider

/**
 * lanSdkDataProvider is a Provider and is only read inside the send coroutine, so the client data
 * is fetched again for each batch at send time.
 */
internal class TelemetryServiceImpl(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    coreService: CoreService,
    private val networkService: NetworkService,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    private val lanSdkDataProvider: Provider<LanSdkDataProvider>
) : TelemetryService {
    /**
     * These deques are used both by the calling thread and by coroutines on ioCoroutineContext, so
     * they must be concurrent. They are double-ended so a failed batch can be put back at the
     * head.
     */
    private val infoEventsBufferQueue = ConcurrentLinkedDeque<JsonObject>()
    private val warningEventsBufferQueue = ConcurrentLinkedDeque<JsonObject>()
    private val criticalEventsBufferQueue = ConcurrentLinkedDeque<JsonObject>()

    init {
        // Each app component callback from coreService flushes all three buffers, so pending
        // events go out without waiting for a threshold.
        coreService.addAppComponentCallback {
            forceSendEvents()
        }
    }

    override fun reportEvent(
        event: TelemetryEvent,
        forceSend: Boolean
    ) {
        logEvent(event, forceSend)

        // The event is converted when it is reported. A batch later sends the string form of a
        // list of these objects.
        val jsonElement = Json.encodeToJsonElement(
            TelemetryEvent.serializer(), event
        )
        val eventJson = jsonElement.jsonObject

        when (event.severity) {
            TelemetryEventSeverity.INFO -> {
                infoEventsBufferQueue.add(eventJson)
                // With a capacity of 15, the 15th buffered INFO event sends all 15 at once.
                // forceSend flushes only this severity's buffer, not the other two.
                if (infoEventsBufferQueue.size >= INFO_EVENTS_BUFFER_QUEUE_CAPACITY ||
                    forceSend
                ) {
                    logger.debug(TAG, {
                        "Dispatching ${infoEventsBufferQueue.size} INFO events to the server"
                    })
                    sendEvents(infoEventsBufferQueue)
                }
            }

            TelemetryEventSeverity.WARNING -> {
                warningEventsBufferQueue.add(eventJson)
                if (warningEventsBufferQueue.size >= WARNING_EVENTS_BUFFER_QUEUE_CAPACITY ||
                    forceSend
                ) {
                    logger.debug(TAG, {
                        "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server"
                    })
                    sendEvents(warningEventsBufferQueue)
                }
            }

            TelemetryEventSeverity.CRITICAL -> {
                criticalEventsBufferQueue.add(eventJson)
                // CRITICAL has the lowest threshold, so five buffered events trigger a send.
                if (criticalEventsBufferQueue.size >= CRITICAL_EVENTS_BUFFER_QUEUE_CAPACITY ||
                    forceSend
                ) {
                    logger.debug(TAG, {
                        "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server"
                    })
                    sendEvents(criticalEventsBufferQueue)
                }
            }
        }
    }

    override fun shutdown() {
        // The clearing runs in a new coroutine, so shutdown returns before the buffers are
        // emptied. Buffered events are dropped, not sent.
        val coroutineScope = CoroutineScope(ioCoroutineContext)
        coroutineScope.launch {
            logger.debug(TAG, {
                "shutdown() called"
            })
            infoEventsBufferQueue.clear()
            warningEventsBufferQueue.clear()
            criticalEventsBufferQueue.clear()
        }
    }

    /**
     * Each sendEvents call returns early on an empty buffer, so a flush with nothing buffered
     * makes no request. The logged sizes are read before draining and may differ from the batch
     * actually sent.
     */
    override fun forceSendEvents() {
        logger.debug(TAG, {
            "forceSendEvents() called"
        })

        logger.debug(TAG, {
            "Dispatching ${infoEventsBufferQueue.size} INFO events to the server"
        })
        sendEvents(infoEventsBufferQueue)

        logger.debug(TAG, {
            "Dispatching ${warningEventsBufferQueue.size} WARNING events to the server"
        })
        sendEvents(warningEventsBufferQueue)

        logger.debug(TAG, {
            "Dispatching ${criticalEventsBufferQueue.size} CRITICAL events to the server"
        })
        sendEvents(criticalEventsBufferQueue)
    }

    private fun sendEvents(eventsBufferQueue: ConcurrentLinkedDeque<JsonObject>) {
        // The batch is taken out of the buffer, so events reported while it is in flight wait for
        // the next batch and no event goes out twice.
        val batch = generateSequence { eventsBufferQueue.pollFirst() }.toList()
        // An empty drain means another flush already took the events, or none were buffered. No
        // coroutine or request is started.
        if (batch.isEmpty()) {
            return
        }
        // Every batch gets its own scope that is not tied to any lifecycle. sendEvents returns as
        // soon as the coroutine is launched.
        val coroutineScope = CoroutineScope(ioCoroutineContext)
        coroutineScope.launch {
            val lanSdkClientInJSONFormat = lanSdkDataProvider.get()
                .getLanSdkClientInJSONFormat()
            // The header and the action=submit query parameter together mark this POST as a
            // Rest.li action call.
            val headers = mapOf("X-RestLi-Method" to "action")
            val queryParameters = mapOf("action" to "submit")
            // batch.toString() joins each JsonObject's JSON text inside brackets, so "events"
            // carries a JSON array as a string, for example [{...}, {...}].
            val requestBody = mapOf(
                "lanSdkClient" to lanSdkClientInJSONFormat,
                "events" to batch.toString()
            )
            val httpRequest = HttpRequestGenerator.generate(
                method = HttpRequest.Method.POST,
                endpointURL = "/lanSdkTelemetryEvents",
                headers = headers,
                contentType = "application/json",
                queryParameters = queryParameters,
                requestBody = requestBody,
                liUncaughtExceptionHandler = liUncaughtExceptionHandler
            )
            networkService.execute(
                httpRequest = httpRequest,
                httpResponseListener = object : HttpResponseListener<JSONObject> {
                    // Nothing else is needed on success, because the batch was already removed
                    // from the buffer when it was drained.
                    override fun onSuccess(response: HttpResponse<JSONObject>) {
                        logger.debug(TAG, {
                            "onSuccess(response: $response)"
                        })
                    }

                    override fun onFailure(reason: String, httpStatusCode: Int) {
                        logger.warn(TAG, {
                            "Failed to send events to the server; reason: $reason, " +
                                "httpStatusCode: $httpStatusCode"
                        })
                        // Only a batch the server accepted is dropped. A failed one goes back to
                        // the front of the buffer and out again with the next dispatch for this
                        // severity.
                        batch.asReversed().forEach { eventsBufferQueue.addFirst(it) }
                    }
                },
                responseClass = JSONObject::class.java
            )
        }
    }

    /**
     * Severity sets the log level: INFO logs at info, WARNING at warn, and CRITICAL at error.
     */
    private fun logEvent(event: TelemetryEvent, forceSend: Boolean) {
        when (event.severity) {
            TelemetryEventSeverity.INFO -> {
                logger.info(TAG, {
                    "reportEvent(forceSend: $forceSend) called for $event"
                })
            }

            TelemetryEventSeverity.WARNING -> {
                logger.warn(TAG, {
                    "reportEvent(forceSend: $forceSend) called for $event"
                })
            }

            TelemetryEventSeverity.CRITICAL -> {
                logger.error(TAG, {
                    "reportEvent(forceSend: $forceSend) called for $event"
                })
            }
        }
    }

    companion object {
        private const val TAG = "TelemetryServiceImpl"
        /**
         * Higher severities have smaller thresholds (15, 10, 5), so they reach the server after
         * fewer events.
         */
        private const val INFO_EVENTS_BUFFER_QUEUE_CAPACITY = 15
        private const val WARNING_EVENTS_BUFFER_QUEUE_CAPACITY = 10
        private const val CRITICAL_EVENTS_BUFFER_QUEUE_CAPACITY = 5
    }
}
