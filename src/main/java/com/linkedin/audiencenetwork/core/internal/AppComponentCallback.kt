/*
 * Adapts Android's memory callbacks into one SDK callback. Both trim-memory and low-memory log and
 * then launch the callback on the default context, so the system's thread returns without waiting.
 * Configuration changes are ignored.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [callback] on the default context whenever the system asks the app to trim its memory.
 */
internal class AppComponentCallback(
    private val callback: () -> Unit,
    private val logger: Logger,
    private val defaultCoroutineContext: CoroutineContext
) : ComponentCallbacks2 {

    /**
     * Any trim level triggers the callback; the level is only logged, not passed on.
     */
    override fun onTrimMemory(level: Int) {
        logger.debug("AppComponentCallback") { "onTrimMemory(level: $level) called" }
        // Each call makes a new scope, so runs from separate calls are independent and may
        // overlap.
        CoroutineScope(defaultCoroutineContext).launch { callback() }
    }

    /**
     * It must still be overridden because ComponentCallbacks2 declares it.
     */
    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        logger.debug("AppComponentCallback") { "onLowMemory() called" }
        CoroutineScope(defaultCoroutineContext).launch { callback() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) = Unit
}
