/*
 * Routes key-value reads and writes to one of two backends: shared preferences for small values,
 * and a file store for byte arrays, JSON objects and streams judged large. A directory kept in
 * shared preferences records which backend holds each key. Each get asks the directory first and
 * reads only from the backend it names, so a key with no directory entry reads as null. Each put
 * removes any earlier value for the key, writes to the chosen backend and then records the backend
 * in the directory. All work switches to the IO coroutine context, and construction starts
 * file-store initialization in the background under the injected mutex.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Implementation of [KeyValueStore]
 */
internal class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson
) : KeyValueStore {

    // storage for large objects
    internal val fileStorage =
        FileStorage(appContext, moduleName, logger, ioCoroutineContext, liUncaughtExceptionHandler)

    // storage for small objects
    internal val sharedPreferencesStorage = SharedPreferencesStorage(
        appContext, moduleName, logger, ioCoroutineContext, liUncaughtExceptionHandler, gson
    )

    // cache for key and data storage type (i.e. shared preferences or file)
    private val directorySharedPreferences = DirectorySharedPreferences(appContext, ioCoroutineContext)

    /**
     * The constructor returns before initialization finishes; the launched coroutine holds the
     * injected mutex while the file store initializes, so other code locking the same mutex waits
     * for it, but the methods in this class never take that lock.
     */
    init { CoroutineScope(ioCoroutineContext).launch { mutex.withLock { initializeStores() } } }

    /**
     * Integer division by 1,048,576 must give more than 1, so a value counts as large only from
     * 2,097,152 bytes: 1,500,000 bytes gives 1 (small), 2,097,152 gives 2 (large). Any other type
     * counts as one byte and is never large, and an InputStream passed here is read to the end and
     * closed.
     */
    private fun <T> dataIsLarge(data: T): Boolean {
        return when (data) {
            is InputStream -> data.use { data.readBytes() }.size
            is JSONObject -> data.toString().toByteArray().size
            is ByteArray -> data.size
            else -> 1
        } / BytesInMb > 1
    }

    /**
     * The backend's result is cast unchecked to T?, so the caller's valueType decides what the
     * value is taken to be.
     */
    private suspend fun <T : Any> getFromSharedPreferencesStorage(key: String, valueType: KClass<T>): T? =
        withContext(ioCoroutineContext) { sharedPreferencesStorage.get(key, valueType) as T? }

    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(key: String, elementClass: KClass<T>): Set<T>? =
        withContext(ioCoroutineContext) { sharedPreferencesStorage.getSet(key, elementClass) as Set<T>? }

    /**
     * A null result means the directory has no entry for the key, which every get and remove
     * treats as absent.
     */
    private suspend fun getStorageInformation(key: String): DataStorageType? =
        withContext(ioCoroutineContext) { directorySharedPreferences.getFromDirectory(key) }

    private suspend fun initializeStores(): Unit = withContext(ioCoroutineContext) { fileStorage.initializeAll() }

    /**
     * Removing first clears a previous value in whichever backend held it, so moving a key from
     * shared preferences to a file leaves no old copy; the remove result is ignored, and with &&
     * the directory is updated only if the file write succeeded.
     */
    private suspend fun <T : Any> putInFile(key: String, data: T): Boolean = withContext(ioCoroutineContext) {
        remove(key)
        return@withContext fileStorage.put(key, data) && storeInDirectory(key, DataStorageType.FILE)
    }

    /**
     * Same order as putInFile: drop the old value, write, then record SHARED_PREFERENCES in the
     * directory.
     */
    private suspend fun <T> putInSharedPreferencesStorage(key: String, value: T): Boolean =
        withContext(ioCoroutineContext) {
            remove(key)
            return@withContext sharedPreferencesStorage.put(key, value) &&
                storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
        }

    /**
     * Sets are written through the set-specific backend call so the element class can be stored
     * along with the values.
     */
    private suspend fun <T : Any> putSetInSharedPreferencesStorage(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>
    ): Boolean = withContext(ioCoroutineContext) {
        remove(key)
        return@withContext sharedPreferencesStorage.putSet(key, value, elementClass) &&
            storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
    }

    private suspend fun storeInDirectory(key: String, dataStorageType: DataStorageType): Boolean =
        withContext(ioCoroutineContext) {
            // If the directory cannot record the key, the value just written is deleted again, so
            // storage never keeps data the directory does not point to, and the put fails.
            return@withContext if (directorySharedPreferences.storeInDirectory(key, dataStorageType)) {
                true
            } else {
                remove(key, dataStorageType)
                false
            }
        }

    companion object {
        /**
         * 1024 * 1024 = 1,048,576 bytes, the divisor used by dataIsLarge.
         */
        private const val BytesInMb = 1024 * 1024
    }

    /**
     * With && the file store is cleared only if clearing shared preferences succeeded; the
     * directory is not touched here.
     */
    override suspend fun clear(): Boolean = withContext(ioCoroutineContext) {
        return@withContext sharedPreferencesStorage.clearAll() && fileStorage.clearAll()
    }

    /**
     * True only when the directory names a backend and that backend also reports holding the key.
     */
    override suspend fun contains(key: String): Boolean =
        withContext(ioCoroutineContext) {

            return@withContext getStorageInformation(key)?.let {
                when (it) {
                    DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.contains(key)
                    DataStorageType.FILE -> fileStorage.contains(key)
                }
            } ?: false
        }

    /**
     * Booleans live only in shared preferences, so a key recorded as FILE yields null rather than
     * a read from the file store.
     */
    override suspend fun getBoolean(key: String): Boolean? = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let {
            return@withContext when (it) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Boolean::class)
                else -> null
            }
        }
        // Reached only when the directory has no entry for the key.
        return@withContext null
    }

    /**
     * Byte arrays can sit in either backend depending on their size at put time, so both storage
     * types are read.
     */
    override suspend fun getByteArray(key: String): ByteArray? = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let {
            return@withContext when (it) {
                DataStorageType.FILE -> fileStorage.get(key, ByteArray::class)
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, ByteArray::class)
            }
        }
        return@withContext null
    }

    /**
     * The result is typed as DataModel, not T, so callers needing the concrete model must cast it.
     */
    override suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): DataModel? =
        withContext(ioCoroutineContext) {
            getStorageInformation(key)?.let {
                return@withContext when (it) {
                    DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.getDataModel(key, modelClass)
                    else -> null
                }
            }
            return@withContext null
        }

    override suspend fun getFloat(key: String): Float? = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let {
            return@withContext when (it) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Float::class)
                else -> null
            }
        }
        return@withContext null
    }

    /**
     * The elvis form returns null for a missing directory entry, as the trailing return does in
     * the other getters.
     */
    override suspend fun getInputStream(key: String): InputStream? = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let {
            return@withContext when (it) {
                DataStorageType.FILE -> fileStorage.get(key, InputStream::class)
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, InputStream::class)
            }
        } ?: return@withContext null
    }

    override suspend fun getInt(key: String): Int? = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let {
            return@withContext when (it) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Int::class)
                else -> null
            }
        }
        return@withContext null
    }

    /**
     * JSON objects, like byte arrays, may have been stored in either backend depending on size.
     */
    override suspend fun getJSONObject(key: String): JSONObject? = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let {
            return@withContext when (it) {
                DataStorageType.FILE -> fileStorage.get(key, JSONObject::class)
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, JSONObject::class)
            }
        }
        return@withContext null
    }

    override suspend fun getLong(key: String): Long? = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let {
            return@withContext when (it) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Long::class)
                else -> null
            }
        }
        return@withContext null
    }

    override suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? =
        withContext(ioCoroutineContext) {
            getStorageInformation(key)?.let {
                return@withContext when (it) {
                    DataStorageType.SHARED_PREFERENCES -> getSetFromSharedPreferencesStorage(key, elementClass)
                    else -> null
                }
            }
            return@withContext null
        }

    override suspend fun getString(key: String): String? = withContext(ioCoroutineContext) {
        getStorageInformation(key)?.let {
            return@withContext when (it) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, String::class)
                else -> null
            }
        }
        return@withContext null
    }

    /**
     * Strings always go to shared preferences, whatever their length.
     */
    override suspend fun put(key: String, value: String): Boolean = withContext(ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key, value)
    }

    /**
     * The directory entry is removed before the stored value; if that removal fails, the value is
     * left and false is returned. If the backend removal then fails, the directory no longer
     * points to the key, so gets return null for it while the backend may still hold data.
     */
    override suspend fun remove(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            getStorageInformation(key)?.let {
                // The lookup above already returned a type, so this second check only passes when
                // the directory still holds the key at this moment.
                if (directorySharedPreferences.containsInDirectory(key)) {
                    return@withContext if (directorySharedPreferences.removeFromDirectory(key)) {
                        remove(key, it)
                    } else {
                        false
                    }
                } else {
                    return@withContext false
                }
            } ?: return@withContext false
        }
    }

    // removes the value from the storage it was kept in
    private suspend fun remove(key: String, storage: DataStorageType): Boolean =
        withContext(ioCoroutineContext) {
            // Deletes from exactly one backend, chosen by the caller from the directory or from
            // the put that just wrote.
            return@withContext when (storage) {
                DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
                DataStorageType.FILE -> fileStorage.remove(key)
            }
        }

    override suspend fun put(key: String, value: Boolean): Boolean = withContext(ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Int): Boolean = withContext(ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Long): Boolean = withContext(ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key, value)
    }

    override suspend fun put(key: String, value: Float): Boolean = withContext(ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key, value)
    }

    /**
     * Sets always go to shared preferences through the set-specific path, regardless of size.
     */
    override suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>): Boolean =
        withContext(ioCoroutineContext) {
            return@withContext putSetInSharedPreferencesStorage(key, value, elementClass)
        }

    /**
     * Size is the UTF-8 byte length of the JSON text, so a 3,000,000-byte document goes to a file
     * and a 500-byte one to shared preferences.
     */
    override suspend fun put(key: String, data: JSONObject): Boolean = withContext(ioCoroutineContext) {
        return@withContext if (!dataIsLarge(data))
            putInSharedPreferencesStorage(key, data)
        else
            putInFile(key, data)
    }

    override suspend fun put(key: String, data: ByteArray): Boolean = withContext(ioCoroutineContext) {
        return@withContext if (dataIsLarge(data))
            putInFile(key, data)
        else
            putInSharedPreferencesStorage(key, data)
    }

    override suspend fun put(key: String, stream: InputStream): Boolean = withContext(ioCoroutineContext) {
        // read the stream once so its content can be both measured and stored
        val bytes = stream.use { it.readBytes() }
        // The original stream is closed by use above, so each branch wraps the bytes in a fresh
        // stream for the backend to read.
        return@withContext if (!dataIsLarge(bytes))
            putInSharedPreferencesStorage(key, ByteArrayInputStream(bytes))
        else
            putInFile(key, ByteArrayInputStream(bytes))
    }

    /**
     * Data models always go to shared preferences and are read back with getDataModel.
     */
    override suspend fun put(key: String, model: DataModel): Boolean = withContext(ioCoroutineContext) {
        return@withContext putInSharedPreferencesStorage(key, model)
    }
}
