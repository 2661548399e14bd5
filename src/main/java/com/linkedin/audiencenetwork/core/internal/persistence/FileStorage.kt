package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Generic implementation for storing data mapped to a key in module's File system.
 *
 * @param appContext : Context of the app
 * @param moduleName : Name of the module storing its data in the app
 * @param logger : To log and report errors and messages.
 * @param ioCoroutineContext : Coroutine context
 * @param liUncaughtExceptionHandler : For reporting and handle exceptions raised
 */
internal class FileStorage(
    private val appContext: Context,
    private val moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
) {
    /**
     * All files live in one directory per module under the app's private files directory.
     */
    private val moduleDirectory: File = File(appContext.filesDir, moduleName)

    /**
     * Clears all the data stored in this file storage
     */
    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // This removes the module directory itself, not only its files, so later puts recreate it
        // through initializeAll.
        moduleDirectory.deleteRecursively()
    }

    /**
     * Checks if there exist a file with this [key].
     */
    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        val file = getFileFromFileName(key)

        // True for any file with this key, whatever its extension.
        file?.exists() ?: false
    }

    /**
     * Returns the value of type [T] (String, Byte Array or JSON Object) for this [key], saved
     * in a file cached storage. If not found, or if there
     * is an error retrieving it, `null` will be returned.
     *
     * @param key: file key, identifying the file whose data is returned.
     * @param valueType: data type of the file or the output data type of [key].
     */
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? =
        withContext(ioCoroutineContext) {
            // These suffixes match the ones getFileNameWithExtension uses for JSONObject,
            // String, ByteArray and InputStream values.
            val contextSpecificKey = when (valueType) {
                JSONObject::class -> "$key.json"
                String::class, InputStream::class, ByteArray::class -> "$key.txt"
                else -> key
            }
            val file = File(moduleDirectory, contextSpecificKey)
            // Try to open and read the file
            val stream = try {
                // A missing file throws FileNotFoundException here, so an absent key is reported
                // and returns null.
                FileInputStream(file)
            } catch (error: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    "FileStorage",
                    { "Exception raised while accessing file with key $key" },
                    error,
                )
                return@withContext null
            }
            try {
                val result =
                    stream.use { inputStream ->
                        inputStream.bufferedReader().readText()
                    }
                val data =
                    when (valueType) {
                        String::class -> result
                        JSONObject::class -> JSONObject(result)
                        ByteArray::class -> result.toByteArray()
                        InputStream::class -> ByteArrayInputStream(result.toByteArray())
                        else -> {
                            // Other value types are not supported and give null. The file stream
                            // has already been closed by use.
                            return@withContext null
                        }
                    }
                // This unchecked cast holds because each branch above builds exactly the type
                // named by valueType.
                return@withContext data as T
            } catch (error: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    "FileStorage",
                    { "Exception raised while accessing file content with key $key" },
                    error,
                )
            }
            null
        }

    /**
     * Initialize the file storage on the app content.
     */
    suspend fun initializeAll(): Boolean = withContext(ioCoroutineContext) {
        when {
            // Existence is checked first because mkdirs returns false when the directory already
            // exists. It does so too when another caller created it meanwhile, hence the second
            // check.
            moduleDirectory.exists() -> true
            moduleDirectory.mkdirs() || moduleDirectory.isDirectory -> true
            else -> {
                logger.error("FileStorage", { "Failed to initialize FileStorage" }, null)
                false
            }
        }
    }

    /**
     * Persists the given [value] in file with [key]. If there
     * is an existing file for the [key], the [value] it is
     * contains will be overwritten. Returns `true` if the
     * [value] was persisted successfully and `false` if it
     * was not.
     *
     * @param key: file key to insert the [value] for
     * @param value: non-null data to insert in a file for the specified [key]
     */
    suspend fun <T : Any> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        // The module directory must exist before the output stream is opened, because
        // FileOutputStream cannot create missing parent directories. This also restores the
        // directory after clearAll.
        if (!initializeAll()) {
            logger.error(
                "FileStorage",
                { "Cannot put data with key $key as storage is not initialized successfully." },
                null,
            )
            return@withContext false
        }
        putInFile(key, value)
    }

    /**
     * Removes the file with the [fileName] and returns `true` if the
     * value has been removed correctly or if the file did not exist,
     * and `false` if the file could not be deleted.
     *
     * @param fileName: file key to remove
     */
    suspend fun remove(fileName: String): Boolean = withContext(ioCoroutineContext) {
        val file = getFileFromFileName(fileName)
        if (file != null) {
            return@withContext file.delete()
        }
        logger.error("FileStorage", { "Could not delete file with name $fileName as file does not exist" }, null)

        // A missing file counts as removed, so callers get true and only an error is logged.
        return@withContext true
    }

    private fun <T : Any> getFileNameWithExtension(key: String, value: T): String =
        when (value) {
            is JSONObject -> "$key.json"
            is String, is ByteArray, is InputStream -> "$key.txt"
            else -> key
        }

    /* Checks if a file exist in the file cache storage with this [key] , and returns that valid [File]. */
    private fun getFileFromFileName(key: String): File? {
        // Matches on the part of the name before the last dot, so key "user" finds both
        // "user.json" and "user.txt", and key "a.b" finds "a.b.txt". If the directory is missing,
        // listFiles returns null and this yields null.
        val files: Array<out File>? = moduleDirectory.listFiles { _, name -> key == name.substringBeforeLast('.') }

        // When several files match, the first listed one wins, and listing order is not defined.
        return if (files.isNullOrEmpty()) null else files[0]
    }

    // `withContext` suspends and waits the execution of the coroutine
    private suspend fun <T : Any> putInFile(
        key: String,
        value: T,
    ): Boolean = withContext(ioCoroutineContext) {
        val fileName = getFileNameWithExtension(key, value)
        val file = File(moduleDirectory, fileName)

        // Try to open the file
        val stream: FileOutputStream =
            try {
                // Opening the output stream truncates any existing file, which gives the overwrite
                // behaviour of put.
                file.outputStream()
            } catch (error: Exception) {
                liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                    "FileStorage",
                    throwable = error,
                )
                logger.error(
                    "FileStorage",
                    { "Cannot put data with key $key as file with name $fileName is not accessible." },
                    error,
                )
                return@withContext false
            }

        try {
            stream.use { outputStream ->
                when (value) {
                    is InputStream ->
                        value.use { inputStream ->
                            // Rewinds the stream to its last mark before copying.
                            inputStream.reset()
                            val result = inputStream.copyTo(outputStream)
                            // Succeeds only if at least one byte was copied, so an empty stream
                            // reports false. The caller's stream is closed by use.
                            result > 0
                        }
                    else -> {
                        val content =
                            when (value) {
                                is JSONObject -> value.toString().toByteArray()
                                is String -> value.toByteArray()
                                is ByteArray -> value
                                else -> return@withContext false
                            }
                        outputStream.write(content)
                        true
                    }
                }
            }
        } catch (error: Exception) {
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(
                "FileStorage",
                throwable = error,
            )
            logger.error(
                "FileStorage",
                { "Failed to put data with key $key in file $fileName." },
                error,
            )
            false
        }
    }
}
