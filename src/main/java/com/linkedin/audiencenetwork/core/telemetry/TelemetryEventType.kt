/*
 * The kinds of telemetry event; the tests match BIDDER_TOKEN_GENERATION_COMPLETE by name.
 */
package com.linkedin.audiencenetwork.core.telemetry

enum class TelemetryEventType {
    ACCESS_TOKEN_FETCH_FAILED,
    ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
    BIDDER_TOKEN_GENERATION_COMPLETE,
    NETWORK_REQUEST_RETRY_LIMIT_REACHED
}
