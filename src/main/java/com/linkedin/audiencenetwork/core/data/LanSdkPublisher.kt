/*
 * A serializable wrapper that places a MobilePublisher under the key mobilePublisher.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkPublisher(val mobilePublisher: MobilePublisher)
