package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.auth.AccessToken
import org.json.JSONObject

/**
 * Builds the [AccessToken] from the object the ad server wraps under "value".
 */
class AccessTokenBuilder {

    fun build(json: JSONObject): AccessToken = AccessToken(json.getString("token"), json.getLong("expiresAt"))
}
