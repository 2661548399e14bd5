package com.linkedin.audiencenetwork.core.logging

/**
 * SDK logger. Messages are lambdas, so they are only built when they are written.
 */
interface Logger {

    fun debug(tag: String, message: () -> String) = debug(tag, message, null)

    fun debug(tag: String, message: () -> String, throwable: Throwable?)

    fun info(tag: String, message: () -> String) = info(tag, message, null)

    fun info(tag: String, message: () -> String, throwable: Throwable?)

    fun warn(tag: String, message: () -> String) = warn(tag, message, null)

    fun warn(tag: String, message: () -> String, throwable: Throwable?)

    fun error(tag: String, message: () -> String) = error(tag, message, null)

    fun error(tag: String, message: () -> String, throwable: Throwable?)
}
