package com.linkedin.audiencenetwork.core.data

/**
 * Describes this client (app, device and SDK) to the ad server.
 */
interface LanSdkDataProvider {

    fun getMobilePublisher(): MobilePublisher

    fun getLanSdkPublisher(): LanSdkPublisher

    fun getLanSdkDevice(): LanSdkDevice

    fun getLanSdkClient(): LanSdkClient

    fun getLanSdkClientInJSONFormat(): String
}
