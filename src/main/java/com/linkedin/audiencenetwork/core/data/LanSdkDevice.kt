/*
 * A serializable description of the device's operating system, platform and name.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkDevice(val osVersion: String, val platform: String, val osName: String, val deviceName: String)
