package com.linkedin.audiencenetwork.core.auth

/**
 * Holds the access token the ad server issues for the client API key, and the client session.
 */
interface AuthenticationService {

    fun initialize(complete: (Boolean) -> Unit)

    fun isInitialized(): Boolean

    fun shutdown()

    suspend fun fetchAccessToken(): AccessToken?

    fun getAccessToken(): AccessToken?

    fun revokeAccessToken(): Boolean

    fun getClientSessionUUID(): String
}
