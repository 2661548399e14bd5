/*
 * Builds the SDK's core object graph once, from the values given to initialize. A single logger,
 * Gson, clock, mutex and exception handler are created first and shared by every service built
 * after them. The network service is the caller's own or a Volley-based one. Telemetry takes the
 * network service, and authentication takes telemetry. The client data provider needs
 * authentication, so it is built lazily and handed out through providers. The init block then
 * gives the Volley service what it needs from the services built after it, which is why the order
 * of the property initializers matters.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.AccessTokenBuilder
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkServiceImpl
import javax.inject.Provider
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/**
 * The core's provider: creates each service once and joins them.
 */
internal class CoreComponent(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    customNetworkServiceImpl: NetworkService?,
    defaultCoroutineContext: CoroutineContext,
    val mainCoroutineContext: CoroutineContext,
    ioCoroutineContext: CoroutineContext,
    logcatLoggingLevel: LogcatLoggingLevel,
    handleSdkCrashesGracefully: Boolean,
    prefixTag: String
) {
    /**
     * Every service logs through this one logger, so all of them share the same level and tag
     * prefix.
     */
    private val logger: Logger = LogcatLogger(logcatLoggingLevel, prefixTag)
    private val gson = Gson()
    private val clock = Clock()
    /**
     * One Mutex is shared by the core service, the authentication service, its key-value store and
     * the Volley network service, so their locked sections exclude one another.
     */
    private val mutex = Mutex()
    /**
     * With handleSdkCrashesGracefully false, errors reported here are rethrown; otherwise they are
     * only logged.
     */
    private val liUncaughtExceptionHandler = LiUncaughtExceptionHandler(logger, handleSdkCrashesGracefully)

    /**
     * A custom implementation takes precedence; in that case the cast in the init block fails and
     * no injection happens.
     */
    val networkService: NetworkService = customNetworkServiceImpl ?: VolleyNetworkServiceImpl(
        appContext, gson, defaultCoroutineContext, ioCoroutineContext, mainCoroutineContext
    )

    val coreService: CoreService = CoreServiceImpl(
        appContext, logger, defaultCoroutineContext, ioCoroutineContext, mainCoroutineContext, mutex,
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager, CapabilitiesHelper(appContext)
    )

    /**
     * Lazy because it reads authenticationService, which is declared further down; an eager
     * initializer here would read that property before it is set.
     */
    private val lanSdkDataProvider: LanSdkDataProvider by lazy {
        LanSdkDataProviderImpl(appContext.packageName, clientVersion, CoreServiceProvider.getVersion(), authenticationService)
    }

    /**
     * The Provider defers reading the lazy data provider until telemetry actually needs it, after
     * construction has finished.
     */
    private val telemetryService: TelemetryService = TelemetryServiceImpl(
        logger, coreService, networkService, liUncaughtExceptionHandler, ioCoroutineContext,
        Provider { lanSdkDataProvider }
    )

    /**
     * Its key-value store is named "core" and shares the mutex and Gson with the other services.
     */
    val authenticationService: AuthenticationService = AuthenticationServiceImpl(
        appContext, logger, liUncaughtExceptionHandler, ioCoroutineContext, mainCoroutineContext, mutex,
        KeyValueStoreImpl(appContext, "core", logger, ioCoroutineContext, liUncaughtExceptionHandler, mutex, gson),
        clientApiKey, networkService, AccessTokenBuilder(), Provider { lanSdkDataProvider }, telemetryService, clock
    )

    /**
     * The Volley service gets these after construction because telemetryService is built with
     * networkService, so telemetry cannot be a constructor argument of the network service.
     */
    init {
        (networkService as? VolleyNetworkServiceImpl)?.inject(
            liUncaughtExceptionHandler, logger, telemetryService, mutex, clock
        )
    }

    fun logcatLogger() = logger

    /**
     * Exposes the private telemetry service, which CoreServiceProvider.shutdown stops first.
     */
    fun telemetryService() = telemetryService
}
