package com.linkedin.audiencenetwork.core

import android.content.Context
import android.content.pm.PackageManager

/**
 * Answers questions about what the host app is allowed to do.
 */
class CapabilitiesHelper(private val appContext: Context) {

    fun isPermissionGranted(permission: String): Boolean? =
        appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
