/*
 * A serializable record joining a client session id with device and publisher descriptions.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkClient(
    val clientSessionUUID: String,
    val lanSdkDevice: LanSdkDevice,
    val lanSdkPublisher: LanSdkPublisher
)
