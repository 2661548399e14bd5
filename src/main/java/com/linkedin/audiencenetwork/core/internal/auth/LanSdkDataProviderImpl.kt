/*
 * Builds the publisher, device and client records that the SDK reports. Their values come from
 * injected app and SDK properties, Android Build fields and the session UUID held by the
 * authentication service. getLanSdkClient composes the other getters, so each call rereads Build
 * and the session UUID. The JSON getter serializes that client with kotlinx.serialization.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.os.Build

import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.data.LanSdkDevice
import com.linkedin.audiencenetwork.core.data.LanSdkPublisher
import com.linkedin.audiencenetwork.core.data.MobilePublisher

import kotlinx.serialization.json.Json

/**
 * Implementation for [LanSdkDataProvider]. Provides [getMobilePublisher], [getLanSdkPublisher],
 * [getLanSdkDevice], [getLanSdkClient] and [getLanSdkClientInJSONFormat]
 */
internal class LanSdkDataProviderImpl(
    @SdkProperty("CLIENT_APPLICATION_ID") private val clientAppId: String,
    @SdkProperty("CLIENT_VERSION") private val clientVersion: String,
    @SdkProperty("LAN_SDK_VERSION") private val lanSdkVersion: String,
    private val authenticationService: AuthenticationService
) : LanSdkDataProvider {

    /**
     * For example, "1.2.3-beta" becomes "1.2.3". A version without '-' is kept whole, because
     * split returns at least one element and [0] cannot fail.
     */
    override fun getMobilePublisher(): MobilePublisher {
        // Only the part of the SDK version before the first '-' is used
        return MobilePublisher(clientVersion, lanSdkVersion.split("-")[0], clientAppId)
    }

    override fun getLanSdkPublisher(): LanSdkPublisher {
        return LanSdkPublisher(getMobilePublisher())
    }

    override fun getLanSdkDevice(): LanSdkDevice {
        val model = Build.MODEL
        // Cases: a model or brand of "UNKNOWN" gives "unknown". Model "Pixel 7" with brand
        // "google" gives "Google Pixel 7". A model that already contains the brand in any case is
        // kept unchanged, so the brand is not repeated.
        val deviceName = if (model == "UNKNOWN") {
            "unknown"
        } else {
            val brandName = Build.BRAND
            if (brandName == "UNKNOWN") {
                "unknown"
            } else if (model.contains(brandName, ignoreCase = true)) {
                model
            } else {
                "${brandName.replaceFirstChar { it.titlecase() }} $model"
            }
        }

        // The OS version is the API level as text, for example "34", followed by fixed platform
        // strings and the derived device name.
        return LanSdkDevice(
            Build.VERSION.SDK_INT.toString(),
            "ANDROID",
            "Android OS",
            deviceName
        )
    }

    override fun getLanSdkClient(): LanSdkClient {
        return LanSdkClient(
            authenticationService.getClientSessionUUID(),
            getLanSdkDevice(),
            getLanSdkPublisher()
        )
    }

    override fun getLanSdkClientInJSONFormat(): String {
        // Uses the default Json configuration with the generated LanSdkClient serializer.
        return Json.encodeToString(LanSdkClient.serializer(), getLanSdkClient())
    }
}
