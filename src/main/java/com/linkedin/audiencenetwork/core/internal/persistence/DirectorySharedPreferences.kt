/*
 * Keeps a private SharedPreferences directory that maps each key to the name of the
 * DataStorageType backend holding it. Every method switches to the injected IO context before it
 * reads or writes, and writes and removals use commit, so callers learn whether the change was
 * persisted.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import com.linkedin.audiencenetwork.core.CoroutineContextType
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class DirectorySharedPreferences(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) {
    /**
     * This is opened once, on the constructing thread rather than in the IO context.
     */
    private var sharedPreferences: SharedPreferences =
        appContext.getSharedPreferences("linkedinAudienceNetworkDirectorySharedPreferences", Context.MODE_PRIVATE)

    suspend fun storeInDirectory(key: String, store: DataStorageType): Boolean {
        return withContext(ioCoroutineContext) {
            val editor = sharedPreferences.edit()
            // The enum's name is stored here and parsed back by getFromDirectory with valueOf, and
            // commit returns false if the write fails.
            editor.putString(key, store.toString()).commit()
        }
    }

    suspend fun getFromDirectory(key: String): DataStorageType? {
        return withContext(ioCoroutineContext) {
            if (containsInDirectory(key)) {
                sharedPreferences.getString(key, null)?.let {
                    // A stored string that matches no enum constant makes valueOf throw
                    // IllegalArgumentException.
                    DataStorageType.valueOf(it)
                }
            } else {
                null
            }
        }
    }

    suspend fun containsInDirectory(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            sharedPreferences.contains(key)
        }
    }

    suspend fun getDirectorySharedPreferences(): SharedPreferences {
        return withContext(ioCoroutineContext) {
            sharedPreferences
        }
    }

    suspend fun removeFromDirectory(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            val editor = sharedPreferences.edit()
            editor.remove(key).commit()
        }
    }
}
