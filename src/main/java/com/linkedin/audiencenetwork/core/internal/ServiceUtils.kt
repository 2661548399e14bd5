/*
 * Stores and reads one boolean in private shared preferences that marks the next initialize as
 * shutdown-only. Because it lives in preferences, the flag outlives the process.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context

/**
 * Keeps the flag that makes the next initialize run in shutdown-only mode.
 */
internal object ServiceUtils {

    private const val SHARED_PREFERENCES_NAME = "init_for_shutdown_shared_preferences"
    private const val INITIALIZATION_FOR_SHUTDOWN = "initialization_for_shutdown"

    fun initializeForShutdown(appContext: Context, isShutdown: Boolean) {
        // commit writes synchronously, so the flag is stored before this returns; the success
        // result is ignored.
        appContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(INITIALIZATION_FOR_SHUTDOWN, isShutdown).commit()
    }

    /**
     * This is false when the flag was never written.
     */
    fun isInitializedForShutdown(appContext: Context): Boolean =
        appContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getBoolean(INITIALIZATION_FOR_SHUTDOWN, false)
}
