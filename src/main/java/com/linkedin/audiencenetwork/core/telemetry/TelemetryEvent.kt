/*
 * A serializable telemetry record: event kind, severity, timestamp and message.
 */
package com.linkedin.audiencenetwork.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryEvent(
    val type: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    val timestamp: Long,
    val message: String
)
