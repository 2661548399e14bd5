/*
 * Builds the bidder token on the IO context as a JSON object of package name, device model, API
 * level and current time. It then returns that object's text as Base64 of its UTF-8 bytes.
 */
package com.linkedin.audiencenetwork.core.internal.data

import android.content.Context
import android.os.Build
import android.util.Base64
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Computes the bidder token from the app and the device.
 */
internal class BidderTokenProvider(
    private val logger: Logger,
    private val appContext: Context,
    private val ioCoroutineContext: CoroutineContext
) {

    suspend fun fetchBase64EncodedBidderToken(): String = withContext(ioCoroutineContext) {
        // The millisecond timestamp makes tokens from successive calls differ, even on the same
        // device.
        val token = JSONObject()
            .put("packageName", appContext.packageName)
            .put("deviceModel", Build.MODEL)
            .put("apiLevel", Build.VERSION.SDK_INT)
            .put("timestamp", System.currentTimeMillis())
        logger.debug("BidderTokenProvider") { "Bidder token generated for ${appContext.packageName}" }
        // NO_WRAP yields a single line with no newline, which the tests check.
        Base64.encodeToString(token.toString().toByteArray(), Base64.NO_WRAP)
    }
}
