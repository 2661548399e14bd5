/*
 * Persists values for one module in a private SharedPreferences file, storing almost everything as
 * a single string and converting it back on read. The write methods choose a string form by the
 * value's runtime type, while the read methods choose a parser by the requested class, so a value
 * must be read with the type it was written with. Every public method switches to the IO coroutine
 * context, and writes use commit(), so each call finishes its write before returning the result.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlin.text.Charsets
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores key-value pairs in a module-specific SharedPreferences file. Values are kept as strings
 * (or string sets) and converted back to the requested type when read.
 */
@SuppressLint("ApplySharedPref")
internal class SharedPreferencesStorage(
    private val appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val gson: Gson,
) {

    /**
     * Appending moduleName gives each module its own file, so instances built with the same module
     * name share keys.
     */
    private val linkedinAudienceNetworkKeyValueStoreSharedPreferences =
        "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"

    /**
     * Lazy, so the preferences load on the first call, which always runs inside the IO context.
     */
    private val sharedPreferences: SharedPreferences by lazy { getMySharedPreferences() }

    private fun getMySharedPreferences(): SharedPreferences {
        return appContext.getSharedPreferences(linkedinAudienceNetworkKeyValueStoreSharedPreferences, Context.MODE_PRIVATE)
    }

    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // Clears only this module's file; commit() returns true once the change is written.
        sharedPreferences.edit().clear().commit()
    }

    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    /**
     * Returns Any? for the caller to cast. It is null when the key is missing, the stored text
     * fails to parse, or the class is unsupported. For example, "42" read as Int gives 42 and as
     * Long gives 42L, while "4.2" read as Int gives null.
     */
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): Any? = withContext(ioCoroutineContext) {
        when (valueType) {
            String::class -> sharedPreferences.getString(key, null)
            // Lowercasing first lets "TRUE" parse as true, while the strict parse turns "yes" into
            // null.
            Boolean::class -> sharedPreferences.getString(key, null)?.lowercase()?.toBooleanStrictOrNull()
            Int::class -> sharedPreferences.getString(key, null)?.toIntOrNull()
            Long::class -> sharedPreferences.getString(key, null)?.toLongOrNull()
            Float::class -> sharedPreferences.getString(key, null)?.toFloatOrNull()
            JSONObject::class -> try {
                sharedPreferences.getString(key, null)?.let { JSONObject(it) }
            } catch (e: JSONException) {
                // The message lambda reads the stored string again, only if the warning is
                // actually built.
                logger.warn(
                    TAG,
                    { "Error parsing JSONObject: ${sharedPreferences.getString(key, null)}" },
                    e,
                )
                null
            }
            // put() encodes with Base64.DEFAULT, which adds line breaks. Decoding with DEFAULT
            // accepts them.
            ByteArray::class -> sharedPreferences.getString(key, null)?.let {
                Base64.decode(it, Base64.DEFAULT)
            }
            // Returns the stored text as UTF-8 bytes without any Base64 step, because put saves
            // stream content as plain text.
            InputStream::class -> sharedPreferences.getString(key, null)?.let {
                ByteArrayInputStream(it.toByteArray(Charsets.UTF_8))
            }
            else -> {
                logger.warn(
                    TAG,
                    {
                        "Can't retrieve value for key: $key (with valueType: $valueType) as no " +
                            "matching type exists"
                    },
                )
                null
            }
        }
    }

    /**
     * Parses the JSON that put writes for DataModel values through Gson; a missing key gives null.
     */
    suspend fun <T : DataModel> getDataModel(key: String, valueType: KClass<T>): DataModel? = withContext(ioCoroutineContext) {
        sharedPreferences.getString(key, null)?.let {
            gson.fromJson(it, valueType.java)
        }
    }

    /**
     * Only String elements are supported; any other element class is logged and gives null.
     */
    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<String>? = withContext(ioCoroutineContext) {
        when (elementClass) {
            String::class -> sharedPreferences.getStringSet(key, null)
            else -> {
                logger.warn(
                    TAG,
                    { "Can't retrieve value for key: $key as no matching type exists" }
                )
                null
            }
        }
    }

    /**
     * Converts the value to one string; an unsupported type is logged and returns false without
     * writing. Collections are stored as Gson JSON, so get with String::class returns that JSON
     * text.
     */
    suspend fun <T> put(key: String, value: T): Boolean = withContext(ioCoroutineContext) {
        val stringValue = when (value) {
            is String -> value
            is Boolean, is Int, is Long, is Float -> value.toString()
            is JSONObject -> value.toString()
            is ByteArray -> Base64.encodeToString(value, Base64.DEFAULT)
            is InputStream -> {
                // Rewinds to the stream's mark so its content is read from that point; use then
                // closes the reader and the stream.
                withContext(ioCoroutineContext) { value.reset() }
                value.bufferedReader().use { it.readText() }
            }
            is DataModel, is Collection<*> -> gson.toJson(value)
            else -> {
                logger.debug(
                    TAG,
                    {
                        "Can't store value: $value (for key: $key) as no matching type exists"
                    }
                )
                return@withContext false
            }
        }
        // Booleans and numbers are also saved with putString, which is why get parses strings
        // instead of calling getInt or getBoolean.
        sharedPreferences.edit().putString(key, stringValue).commit()
    }

    suspend fun <T : Any> putSet(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>,
    ): Boolean = withContext(ioCoroutineContext) {
        when (elementClass) {
            String::class -> {
                // Elements are stored as their toString() form.
                sharedPreferences.edit().putStringSet(
                    key,
                    value.map { it.toString() }.toSet(),
                ).commit()
            }
            else -> {
                logger.debug(
                    TAG,
                    { "Can't store value: $value as no matching type exists" }
                )
                return@withContext false
            }
        }
    }

    /**
     * Removing a missing key skips the edit and still returns true.
     */
    suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        if (sharedPreferences.contains(key)) {
            sharedPreferences.edit().remove(key).commit()
        } else {
            true
        }
    }

    companion object {
        private const val TAG = "SharedPreferencesStorage"
    }
}
