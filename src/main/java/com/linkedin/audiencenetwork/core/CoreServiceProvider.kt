/*
 * Keeps at most one CoreComponent for the process and is the only place one is created or dropped.
 * initialize reuses the component or builds it under a lock. It then chains the network, core and
 * authentication initializations through callbacks, so each step starts only after the previous
 * one has answered. shutdown detaches the component under the same lock, stops each service and
 * posts the answer to the main context. isInitialized and service read the volatile component
 * without locking.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts and stops the core: holds its component from the first initialize until shutdown.
 */
internal object CoreServiceProvider {

    /**
     * getVersion returns this, and it is passed to the data provider as the SDK version; the tests
     * expect "1.0.0".
     */
    private const val SDK_VERSION = "1.0.0"

    /**
     * Volatile so a component set or cleared under the lock is seen by unlocked readers such as
     * isInitialized.
     */
    @Volatile
    var component: CoreComponent? = null
        private set

    val service: CoreService?
        get() = component?.coreService

    fun getVersion() = SDK_VERSION

    /**
     * Initializes the network, core and authentication services in turn; [complete] gets whether
     * all three succeeded.
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        // The lock lets concurrent first calls share one component. A later call reuses the
        // existing one and ignores its own arguments, so a different key or level has no effect
        // until shutdown.
        val core = synchronized(this) {
            component ?: CoreComponent(
                appContext, clientVersion, clientApiKey, customNetworkServiceImpl, defaultCoroutineContext,
                mainCoroutineContext, ioCoroutineContext, logcatLoggingLevel, handleSdkCrashesGracefully, prefixTag
            ).also { component = it }
        }
        // Every step runs even if an earlier one answered false, and the result is their AND. For
        // example, network true, core true and authentication false gives complete(false), while
        // the component stays set.
        core.networkService.initialize { isNetworkInitialized ->
            core.coreService.initialize { isCoreInitialized ->
                core.authenticationService.initialize { isAuthenticationInitialized ->
                    complete(isNetworkInitialized && isCoreInitialized && isAuthenticationInitialized)
                }
            }
        }
    }

    /**
     * All three services must report initialized; with no component the answer is false.
     */
    fun isInitialized(): Boolean = component?.let {
        it.coreService.isInitialized() && it.networkService.isInitialized() && it.authenticationService.isInitialized()
    } ?: false

    fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        // Detaching under the lock means a second or concurrent shutdown finds null and answers
        // false at once, on the caller's thread.
        val core = synchronized(this) { component.also { component = null } }
        if (core == null) {
            complete(false)
            return
        }
        // The services are stopped in turn on the caller's thread; the network service, which
        // telemetry and authentication were built with, goes last.
        core.telemetryService().shutdown()
        core.authenticationService.shutdown()
        core.coreService.shutdown()
        core.networkService.shutdown()
        // complete(true) is posted to the main context, not called directly, so a caller on the
        // main looper sees it only after that looper runs.
        CoroutineScope(core.mainCoroutineContext).launch { complete(true) }
    }
}
