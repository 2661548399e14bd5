/*
 * A serializable record of the app and SDK versions plus the host application id.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class MobilePublisher(val clientVersion: String, val lanSdkVersion: String, val clientApplicationId: String)
