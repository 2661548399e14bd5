/*
 * Filters by a minimum level, then writes each message to logcat under a tag made of prefix, dash
 * and caller tag.
 */
package com.linkedin.audiencenetwork.core.internal.logging

import android.util.Log
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger

/**
 * [Logger] writing to logcat under [prefixTag], at or above [logcatLoggingLevel] only.
 */
internal class LogcatLogger(
    private val logcatLoggingLevel: LogcatLoggingLevel,
    private val prefixTag: String
) : Logger {

    override fun debug(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.DEBUG, tag, message, throwable)

    override fun info(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.INFO, tag, message, throwable)

    override fun warn(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.WARN, tag, message, throwable)

    override fun error(tag: String, message: () -> String, throwable: Throwable?) =
        log(LogcatLoggingLevel.ERROR, tag, message, throwable)

    private fun log(level: LogcatLoggingLevel, tag: String, message: () -> String, throwable: Throwable?) {
        // DISABLED is the first enum constant, so the comparison alone would let everything
        // through when it is chosen; the explicit check drops all messages. With INFO, DEBUG is
        // dropped and WARN is written. The message lambda runs only after this filter.
        if (logcatLoggingLevel == LogcatLoggingLevel.DISABLED || level < logcatLoggingLevel) return
        // For example, prefix "Host" and tag "Core" give "Host-Core".
        val fullTag = "$prefixTag-$tag"
        when (level) {
            LogcatLoggingLevel.DEBUG -> Log.d(fullTag, message(), throwable)
            LogcatLoggingLevel.INFO -> Log.i(fullTag, message(), throwable)
            // ERROR falls to the else branch; DISABLED never gets here.
            LogcatLoggingLevel.WARN -> Log.w(fullTag, message(), throwable)
            else -> Log.e(fullTag, message(), throwable)
        }
    }
}
