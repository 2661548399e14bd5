package com.linkedin.audiencenetwork.core

/**
 * Source of the current time, read from the system clock.
 */
class Clock {

    fun getCurrentTimestamp() = Timestamp(System.currentTimeMillis())

    data class Timestamp(val timestampInMillis: Long)
}
