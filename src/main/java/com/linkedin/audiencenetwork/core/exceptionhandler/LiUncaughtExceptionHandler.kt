package com.linkedin.audiencenetwork.core.exceptionhandler

import com.linkedin.audiencenetwork.core.logging.Logger

/**
 * Reports errors the SDK recovers from; rethrows them when the SDK was initialized with
 * handleSdkCrashesGracefully = false.
 */
class LiUncaughtExceptionHandler(
    private val logger: Logger,
    private val handleSdkCrashesGracefully: Boolean
) {

    fun reportNonFatalAndThrowInDebug(
        tag: String,
        message: (() -> String)? = null,
        throwable: Throwable? = null
    ) {
        val text = message ?: { throwable?.message ?: "Non-fatal error" }
        logger.error(tag, text, throwable)
        if (!handleSdkCrashesGracefully) throw throwable ?: IllegalStateException(text())
    }
}
