package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.data.DataModel
import kotlinx.serialization.Serializable

/**
 * An access token and the time, in epoch milliseconds, at which it expires.
 */
@Serializable
data class AccessToken(val token: String, val expiresAt: Long) : DataModel {

    fun expirationTimeInMillis() = expiresAt

    fun hasExpired(nowInMillis: Long) = nowInMillis >= expiresAt
}
