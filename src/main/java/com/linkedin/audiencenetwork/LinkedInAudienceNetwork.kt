package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Main singleton object responsible for managing the initialization and lifecycle of the LinkedIn
 * Audience Network SDK.
 */
object LinkedInAudienceNetwork {

    private lateinit var defaultCoroutineContext: CoroutineContext

    private lateinit var mainCoroutineContext: CoroutineContext

    private lateinit var ioCoroutineContext: CoroutineContext

    /**
     * Volatile because the token is written from a coroutine on the default context and read by
     * callers on any thread.
     */
    @Volatile
    var bidderToken: String? = null
        private set

    /**
     * This stays null until the core component exists, so log calls made before initialization are
     * silently skipped.
     */
    private val logger: Logger?
        get() = CoreServiceProvider.component?.logcatLogger()

    /**
     * Returns the current version of the SDK.
     *
     * This function retrieves the SDK version from the [CoreServiceProvider].
     *
     * @return A string representing the SDK version.
     */
    fun getVersion() = CoreServiceProvider.getVersion()

    /**
     * Checks if the LinkedIn Audience Network SDK has been successfully initialized.
     *
     * @return `true` if the SDK has been initialized, `false` otherwise.
     */
    fun isInitialized() = CoreServiceProvider.isInitialized()

    /**
     * Shuts down the LinkedIn Audience Network SDK, ensuring that it is properly deinitialized.
     *
     * The shutdown process performs the following steps:
     * - If the SDK is already initialized, it prepares the core for shutdown directly.
     * - If the SDK has not been initialized yet, it performs a temporary initialization and then
     *   shuts down the SDK.
     *
     * @param complete A callback function that is invoked once the shutdown is complete. It
     *   receives a boolean value indicating whether the shutdown was successful (`true`) or not
     *   (`false`).
     */
    fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        // shutdown() can run before any initialize(), when these lateinit contexts are still unset
        // and reading them would throw. Only the two contexts used here get defaults;
        // ioCoroutineContext stays as it is.
        if (!::defaultCoroutineContext.isInitialized) {
            defaultCoroutineContext = Dispatchers.Default
        }
        if (!::mainCoroutineContext.isInitialized) {
            mainCoroutineContext = Dispatchers.Main
        }

        CoroutineScope(defaultCoroutineContext).launch {
            logger?.info("LinkedInAudienceNetwork", { "shutdown() called" })

            val isInitializedForShutdown = initializeForShutdown(appContext)
            logger?.info(
                "LinkedInAudienceNetwork",
                { "shutdown() > isInitializedForShutdown? $isInitializedForShutdown" }
            )

            if (isInitializedForShutdown) {
                CoreServiceProvider.shutdown(appContext) { isShutdown -> complete(isShutdown) }
            } else {
                // Preparation failed, so the core shutdown is skipped and false is reported on the
                // main context.
                withContext(mainCoroutineContext) { complete(false) }
            }
        }
    }

    /**
     * Initializes the LinkedIn Audience Network SDK.
     *
     * This function initializes the SDK with the provided application context and client details.
     * Once initialized, the SDK is ready for use. Initialization is required before any other SDK
     * operations can be performed.
     *
     * @param appContext The application context used for initialization.
     * @param clientVersion The client application's version.
     * @param clientApiKey The API key provided by the client application.
     * @param complete A callback function that is invoked when initialization completes. It
     *   receives a boolean value indicating whether the initialization was successful (`true`) or
     *   not (`false`). The callback is executed on the main thread.
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    ) {
        // Defaults for this overload are logging disabled, graceful crash handling and the
        // "LanSdk" tag.
        initialize(
            appContext = appContext,
            clientVersion = clientVersion,
            clientApiKey = clientApiKey,
            customNetworkServiceImpl = null,
            defaultCoroutineContext = Dispatchers.Default,
            mainCoroutineContext = Dispatchers.Main,
            ioCoroutineContext = Dispatchers.IO,
            logcatLoggingLevel = LogcatLoggingLevel.DISABLED,
            handleSdkCrashesGracefully = true,
            prefixTag = "LanSdk",
            complete = complete
        )
    }

    /**
     * Initializes the LinkedIn Audience Network SDK.
     *
     * This function takes explicit Coroutine Contexts as well as an optional custom network
     * service implementation.
     */
    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService? = null,
        defaultCoroutineContext: CoroutineContext = Dispatchers.Default,
        mainCoroutineContext: CoroutineContext = Dispatchers.Main,
        ioCoroutineContext: CoroutineContext = Dispatchers.IO,
        logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DISABLED,
        handleSdkCrashesGracefully: Boolean = true,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        // The contexts are stored before the already-initialized check. A repeated call therefore
        // replaces the contexts later used by fetchBidderToken and shutdown, even though the core
        // is not reinitialized.
        LinkedInAudienceNetwork.defaultCoroutineContext = defaultCoroutineContext
        LinkedInAudienceNetwork.mainCoroutineContext = mainCoroutineContext
        LinkedInAudienceNetwork.ioCoroutineContext = ioCoroutineContext

        CoroutineScope(defaultCoroutineContext).launch {
            // On a repeated call the result is true without contacting the core, and bidderToken
            // is not refreshed.
            if (isInitialized()) {
                logger?.info("LinkedInAudienceNetwork", { "initialize(): Already initialized!" })
                withContext(mainCoroutineContext) { complete(true) }
                return@launch
            }

            // Suspend until the core provider reports its initialization result.
            val isInitialized =
                suspendCancellableCoroutine { continuation ->
                    CoreServiceProvider.initialize(
                        appContext,
                        clientVersion,
                        clientApiKey,
                        customNetworkServiceImpl,
                        defaultCoroutineContext,
                        mainCoroutineContext,
                        ioCoroutineContext,
                        logcatLoggingLevel,
                        handleSdkCrashesGracefully,
                        prefixTag
                    ) { isProviderInitialized ->
                        CoroutineScope(defaultCoroutineContext).launch {
                            // The core callback is moved onto a new coroutine before resuming. The
                            // isActive check keeps a second callback, or one arriving after
                            // cancellation, from resuming the continuation again.
                            if (continuation.isActive) continuation.resume(isProviderInitialized, null)
                        }
                    }
                }

            // On failure bidderToken is left unchanged, so it keeps any earlier value or stays
            // null.
            if (!isInitialized) {
                logger?.warn(
                    "LinkedInAudienceNetwork",
                    { "initialize(): Failed (reason: 'isLANSDKInitialized' is false)" }
                )
            } else {
                // The token is fetched only after the core reports success. It can still be null
                // if the core service is absent.
                bidderToken = fetchBidderToken()
                logger?.info("LinkedInAudienceNetwork", { "initialize(): Success!" })
            }
            withContext(mainCoroutineContext) { complete(isInitialized) }
        }
    }

    /**
     * Fetches the bidder token from the core service, returning `null` instead of failing if the
     * core is not available.
     *
     * @return A string containing the bidder token, or `null` if the core service is unavailable.
     */
    private suspend fun fetchBidderToken(): String? =
        withContext(defaultCoroutineContext) {
            val core = CoreServiceProvider.service
            if (core == null) {
                logger?.warn(
                    "LinkedInAudienceNetwork",
                    { "getBidderToken(): CoreService is not available!" }
                )
                // A missing core yields a null token instead of an exception, so initialization
                // still reports success.
                return@withContext null
            } else {
                core.fetchBidderToken()
            }
        }

    /**
     * Performs the necessary initialization steps required to properly shut down the SDK. This must
     * be run before the shutting down flow.
     *
     * Handles two possible states of the SDK during shutdown:
     * 1. If the SDK is already initialized, it marks the services as not being in shutdown-only
     *    mode and completes with `true`.
     * 2. If the SDK has not been initialized, it marks the services for shutdown, temporarily
     *    initializes the SDK, resets the shutdown flag and completes with the initialization
     *    result.
     *
     * @return a boolean indicating whether the SDK is ready to be shut down
     */
    private suspend fun initializeForShutdown(appContext: Context): Boolean =
        suspendCancellableCoroutine { continuation ->
            if (isInitialized()) {
                // The SDK is already live, so no temporary initialization is needed. The flag is
                // only cleared and shutdown proceeds against the running services.
                ServiceUtils.initializeForShutdown(appContext, isShutdown = false)
                // Guard against multiple resumptions by only calling resume if the continuation is
                // active.
                if (continuation.isActive) continuation.resume(true, null)
            } else {
                // The shutdown flag is set before the temporary initialize with placeholder
                // credentials, so that initialization runs in shutdown-only mode.
                ServiceUtils.initializeForShutdown(appContext, isShutdown = true)
                // The four-argument overload is the one called here, so it overwrites the stored
                // contexts with Dispatchers.Default, Main and IO and disables logcat logging. On
                // success it also fills bidderToken, as any initialize does.
                initialize(
                    appContext = appContext,
                    clientVersion = "fakeClientVersion",
                    clientApiKey = "fakeClientApiKey"
                ) { isInitialized ->
                    CoroutineScope(defaultCoroutineContext).launch {
                        // The flag is cleared whether or not the temporary initialization
                        // succeeded, so a later real initialize starts in normal mode.
                        ServiceUtils.initializeForShutdown(appContext, isShutdown = false)
                        // Guard against multiple resumptions by only calling resume if the
                        // continuation is active.
                        if (continuation.isActive) continuation.resume(isInitialized, null)
                    }
                }
            }
        }
}
