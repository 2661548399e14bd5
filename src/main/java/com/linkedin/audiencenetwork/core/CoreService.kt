package com.linkedin.audiencenetwork.core

import android.net.ConnectivityManager.NetworkCallback

/**
 * The SDK's core: network change fan-out, app component callbacks and the bidder token.
 */
interface CoreService {

    fun initialize(complete: (Boolean) -> Unit)

    fun isInitialized(): Boolean

    fun shutdown()

    fun addAppComponentCallback(callback: () -> Unit)

    fun addNetworkCallback(callback: NetworkCallback)

    fun removeNetworkCallback(callback: NetworkCallback)

    suspend fun fetchBidderToken(): String
}
