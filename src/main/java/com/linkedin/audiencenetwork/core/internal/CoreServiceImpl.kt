/*
 * Shares one system network callback among any number of subscribed NetworkCallback objects,
 * tracks whether the core service is initialized, registers an application component callback and
 * fetches a Base64 bidder token with a telemetry report. initialize and shutdown each run in a
 * newly launched coroutine and take the shared mutex, so they apply in the order they acquire it.
 * initialize registers the shared callback unless the app is initialized for shutdown, then
 * reports the flag on the main context. addNetworkCallback registers the shared callback for the
 * first subscriber and removeNetworkCallback unregisters it once the set is empty. The
 * @Synchronized methods lock this instance, a separate lock from the mutex.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.internal.data.BidderTokenProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType

import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.coroutines.CoroutineContext

/**
 * The three coroutine contexts are used for launching initialize and shutdown, for bidder token
 * work, and for calling the initialize completion callback.
 */
internal class CoreServiceImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    private val connectivityManager: ConnectivityManager,
    private val capabilitiesHelper: CapabilitiesHelper
) : CoreService {
    /**
     * Each dispatch below iterates a snapshot of this set, so a subscriber may add or remove
     * callbacks, itself included, while events are being forwarded. A callback cannot be
     * registered twice, because duplicates collapse in the set.
     */
    private val networkCallbackUsers = CopyOnWriteArraySet<NetworkCallback>()
    /**
     * Null means no system callback has been created yet or it was unregistered. It stays non-null
     * even when both registration attempts threw, so addNetworkCallback will not try again until
     * unregisterNetworkCallback clears it.
     */
    private var networkCallback: NetworkCallback? = null
    /**
     * Holds only the latest instance created by addAppComponentCallback, and shutdown unregisters
     * that one.
     */
    private var appComponentCallback: AppComponentCallback? = null

    /**
     * Volatile so isInitialized on any thread sees the value written inside the mutex-guarded
     * coroutines.
     */
    @Volatile
    internal var isCoreServiceInitialized = false

    /**
     * Creates [networkCallback] and registers it with the [connectivityManager].
     * The [networkCallback] broadcasts network updates to all [networkCallbackUsers]
     * that have subscribed to updates via [addNetworkCallback].
     * If registering for the default network fails, it falls back to a Wi-Fi network request.
     */
    @SuppressLint("NewApi")
    @Synchronized
    private fun registerNetworkCallback() {
        logger.debug("CoreServiceImpl", { "registerNetworkCallback() called" })

        // Proceed only if ACCESS_NETWORK_STATE permission is granted
        if (capabilitiesHelper.isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE) != true) {
            logger.debug("CoreServiceImpl", { "Missing permission '${Manifest.permission.ACCESS_NETWORK_STATE}', returning..." })
            return
        }

        // Create the network callback...
        networkCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                logger.debug("CoreServiceImpl", { "NetworkCallback#onAvailable(network: $network) called" })
                // This block locks the set itself, which is a different monitor from the one held
                // by addNetworkCallback and removeNetworkCallback.
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { subscriber ->
                        subscriber.onAvailable(network)
                    }
                }
            }

            override fun onBlockedStatusChanged(
                network: Network,
                blocked: Boolean
            ) {
                super.onBlockedStatusChanged(network, blocked)
                logger.debug("CoreServiceImpl", { "NetworkCallback#onBlockedStatusChanged(network: $network, blocked: $blocked) called" })
                // On API levels below 29 the blocked-status event is logged but not forwarded to
                // subscribers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    synchronized(networkCallbackUsers) {
                        networkCallbackUsers.forEach { subscriber ->
                            subscriber.onBlockedStatusChanged(network, blocked)
                        }
                    }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                logger.debug("CoreServiceImpl", { "NetworkCallback#onCapabilitiesChanged(network: $network, networkCapabilities: $networkCapabilities) called" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { subscriber ->
                        subscriber.onCapabilitiesChanged(network, networkCapabilities)
                    }
                }
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties
            ) {
                super.onLinkPropertiesChanged(network, linkProperties)
                logger.debug("CoreServiceImpl", { "NetworkCallback#onLinkPropertiesChanged(network: $network, linkProperties: $linkProperties) called" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { subscriber ->
                        subscriber.onLinkPropertiesChanged(network, linkProperties)
                    }
                }
            }

            override fun onLosing(
                network: Network,
                maxMsToLive: Int
            ) {
                super.onLosing(network, maxMsToLive)
                logger.debug("CoreServiceImpl", { "NetworkCallback#onLosing(network: $network, maxMsToLive: $maxMsToLive) called" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { subscriber ->
                        subscriber.onLosing(network, maxMsToLive)
                    }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                logger.debug("CoreServiceImpl", { "NetworkCallback#onLost(network: $network) called" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.forEach { subscriber ->
                        subscriber.onLost(network)
                    }
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()
                logger.debug("CoreServiceImpl", { "NetworkCallback#onUnavailable() called" })
                // Subscribers get onUnavailable only on API 26 and above, and otherwise it is only
                // logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    synchronized(networkCallbackUsers) {
                        networkCallbackUsers.forEach { subscriber ->
                            subscriber.onUnavailable()
                        }
                    }
                }
            }
        }

        // ...and now register it, falling back to a Wi-Fi network request
        if (!registerNetworkCallbackForApi24Plus()) {
            // Reached when default-network registration threw or networkCallback was null. For
            // example, after a SecurityException subscribers receive events only for Wi-Fi
            // networks.
            registerNetworkCallbackForApi21Plus()
        }
    }

    /**
     * Registers [networkCallback] for Wi-Fi networks only.
     */
    private fun registerNetworkCallbackForApi21Plus() {
        // A failure here is logged and swallowed, so subscribers then receive no events while
        // networkCallback keeps its value.
        try {
            networkCallback?.let {
                connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                    it
                )
            }
        } catch (e: Exception) {
            logger.warn("CoreServiceImpl", { "Exception when calling 'connectivityManager.registerNetworkCallback'" }, e)
        }
    }

    /**
     * Registers [networkCallback] for the system default network.
     * Returns true only if the registration succeeded.
     */
    @SuppressLint("NewApi", "MissingPermission", "BinaryOperationInLogCall")
    private fun registerNetworkCallbackForApi24Plus(): Boolean {
        try {
            // The return inside let exits the whole function with true. When networkCallback is
            // null, let is skipped and execution falls through to return false.
            networkCallback?.let {
                connectivityManager.registerDefaultNetworkCallback(it)
                return true
            }
        } catch (e: SecurityException) {
            logger.warn("CoreServiceImpl", { "Android 11 Security exception bug when calling 'connectivityManager.registerDefaultNetworkCallback'" }, e)
        } catch (e: Exception) {
            logger.warn("CoreServiceImpl", { "Exception when calling 'connectivityManager.registerDefaultNetworkCallback'" }, e)
        }
        return false
    }

    @Synchronized
    private fun unregisterNetworkCallback() {
        // Does nothing when nothing was created.
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                logger.warn("CoreServiceImpl", { "Exception when calling 'connectivityManager.unregisterNetworkCallback()'" }, e)
            }
            // Cleared even when unregistering threw, so the next registerNetworkCallback builds a
            // new callback.
            networkCallback = null
        }
    }

    override fun addAppComponentCallback(callback: () -> Unit) {
        // Each call builds a new wrapper and replaces the stored reference.
        appComponentCallback = AppComponentCallback(callback, logger, defaultCoroutineContext)
        // Registered on the application context, so the callback lives as long as the application
        // unless shutdown removes it.
        appContext.applicationContext.registerComponentCallbacks(appComponentCallback)
    }

    @Synchronized
    override fun addNetworkCallback(callback: NetworkCallback) {
        logger.debug("CoreServiceImpl", { "addNetworkCallback(callback: $callback) called" })
        networkCallbackUsers.add(callback)

        // If this is the initial add, we should register our network callback with android,
        // unless initialize already registered it.
        if (networkCallbackUsers.size == 1 && networkCallback == null) registerNetworkCallback()
    }

    /**
     * Builds a new provider on every call and runs the fetch on the IO context.
     */
    override suspend fun fetchBidderToken(): String = withContext(ioCoroutineContext) {
        val bidderTokenProvider = BidderTokenProvider(
            logger,
            appContext,
            ioCoroutineContext
        )
        // The telemetry event is sent only after the fetch returns. If the fetch throws, nothing
        // is reported and the exception reaches the caller.
        bidderTokenProvider.fetchBase64EncodedBidderToken().also {
            // Report generate bidder token event
            CoreServiceProvider.component?.telemetryService()?.reportEvent(
                TelemetryEvent(
                    TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE,
                    TelemetryEventSeverity.INFO,
                    System.currentTimeMillis(),
                    "Successfully generated Base64 encoded bidder token: $it"
                ),
                true
            )
        }
    }

    @SuppressLint("MissingPermission")
    override fun initialize(complete: (Boolean) -> Unit) {
        logger.debug("CoreServiceImpl", { "initialize() called" })
        // Returns at once. The work runs in a new scope that no lifecycle owns, so isInitialized
        // may still be false right after this call.
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug("CoreServiceImpl", { "initialize() called" })
            // Holding the mutex keeps this check-then-set atomic with respect to other initialize
            // and shutdown calls.
            mutex.withLock {
                if (isCoreServiceInitialized) {
                    logger.debug("CoreServiceImpl", { "Already initialized!" })
                } else {
                    // Network updates are only needed when not initialized for shutdown
                    var initializeScenario = ""
                    // In the for-shutdown case the service is still marked initialized but no
                    // network callback is registered.
                    if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        initializeScenario = "for_shutdown"
                    } else {
                        registerNetworkCallback()
                    }
                    isCoreServiceInitialized = true

                    // Log
                    logger.debug("CoreServiceImpl", { "initialize($initializeScenario) success? $isCoreServiceInitialized" })
                }

                // Call complete
                withContext(mainCoroutineContext) {
                    // Runs in both branches while the mutex is still held, so a queued shutdown
                    // waits until complete returns.
                    complete(isCoreServiceInitialized)
                }
            }
        }
    }

    /**
     * Reads the volatile flag without taking the mutex.
     */
    override fun isInitialized() = isCoreServiceInitialized

    @Synchronized
    override fun removeNetworkCallback(callback: NetworkCallback) {
        logger.debug("CoreServiceImpl", { "removeNetworkCallback(callback: $callback) called" })
        // Removing a callback that was never added is a no-op on the set.
        networkCallbackUsers.remove(callback)

        // If no more subscribers to network callback updates, we can finally unregister
        if (networkCallbackUsers.isEmpty()) unregisterNetworkCallback()
    }

    override fun shutdown() {
        // Runs asynchronously like initialize, and the mutex orders it against any pending
        // initialize.
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug("CoreServiceImpl", { "shutdown() called" })
            mutex.withLock {
                // The flag is cleared first, so isInitialized reports false while the callbacks
                // are still being torn down.
                isCoreServiceInitialized = false
                // Subscribers are dropped directly rather than through removeNetworkCallback, and
                // the next call unregisters the shared callback.
                networkCallbackUsers.clear()
                unregisterNetworkCallback()

                // Unregister the app component callback
                appComponentCallback?.let {
                    // The stored reference is kept after unregistering.
                    appContext.applicationContext.unregisterComponentCallbacks(it)
                }
            }
        }
    }

}
