/*
 * Tests KeyValueStoreImpl's typed put and get, removal and clearing, and how it splits values
 * between shared preferences and files by size. The store is named "test" and built lazily on
 * first use inside a test, with logging disabled and a fresh Mutex. Tests check where each value
 * landed through its fileStorage and sharedPreferencesStorage. The store's calls suspend, so each
 * test body runs in runBlocking.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import com.google.gson.Gson
import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyValueStoreImplTest : SdkTestBase() {

    private val logger = LogcatLogger(LogcatLoggingLevel.DISABLED, "Test")
    private val store by lazy {
        KeyValueStoreImpl(app, "test", logger, Dispatchers.IO, LiUncaughtExceptionHandler(logger, true), Mutex(), Gson())
    }

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the size from which values go to a file.
     */
    private val twoMiB = 2 * 1024 * 1024

    /**
     * Produces size bytes of ASCII letters cycling from a to z, so the bytes are valid text for
     * the JSON and string cases; for example, index 27 gives 'b'.
     */
    private fun text(size: Int) = ByteArray(size) { ('a' + it % 26).code.toByte() }

    @Test
    fun `every value type round-trips`() = runBlocking {
        val json = JSONObject().put("name", "value")
        val model = AccessToken("token", 42L)
        // put reports success as a Boolean; only this first write checks it.
        assertTrue(store.put("string", "text"))
        store.put("boolean", true)
        store.put("int", 7)
        store.put("long", 7_000_000_000L)
        store.put("float", 1.5f)
        // Sets are written and read back together with their element class.
        store.put("set", setOf("a", "b"), String::class)
        store.put("json", json)
        store.put("bytes", byteArrayOf(0, 1, -1))
        // A stream is stored by its contents and comes back as a new stream over the same bytes.
        store.put("stream", "streamed".byteInputStream())
        store.put("model", model)

        assertEquals("text", store.getString("string"))
        assertEquals(true, store.getBoolean("boolean"))
        assertEquals(7, store.getInt("int"))
        assertEquals(7_000_000_000L, store.getLong("long"))
        assertEquals(1.5f, store.getFloat("float"))
        assertEquals(setOf("a", "b"), store.getSet("set", String::class))
        assertEquals(json.toString(), store.getJSONObject("json").toString())
        assertArrayEquals(byteArrayOf(0, 1, -1), store.getByteArray("bytes"))
        assertEquals("streamed", store.getInputStream("stream")!!.reader().readText())
        assertEquals(model, store.getDataModel("model", AccessToken::class))
    }

    @Test
    fun `2 MiB and over goes to a file, under it to shared preferences`() = runBlocking {
        // Exactly 2,097,152 bytes goes to a file and 2,097,151 to shared preferences, so the
        // boundary is inclusive.
        val large = text(twoMiB)
        val small = text(twoMiB - 1)
        store.put("large", large)
        store.put("small", small)
        store.put("largeStream", large.inputStream())

        assertTrue(store.fileStorage.contains("large"))
        assertTrue(store.sharedPreferencesStorage.contains("small"))
        assertTrue(store.fileStorage.contains("largeStream"))
        assertArrayEquals(large, store.getByteArray("large"))
        assertArrayEquals(small, store.getByteArray("small"))
        assertArrayEquals(large, store.getInputStream("largeStream")!!.readBytes())
    }

    @Test
    fun `a large JSON object and a string are read back from their files`() = runBlocking {
        // The blob alone is 2 MiB, and the JSON wrapping pushes it over, so the object goes to a
        // file.
        val json = JSONObject().put("blob", String(text(twoMiB)))
        store.put("json", json)

        assertTrue(store.fileStorage.contains("json"))
        assertEquals(json.getString("blob"), store.getJSONObject("json")!!.getString("blob"))
        // A key that holds a JSON object in a file does not read back through getString.
        assertNull(store.getString("json"))
        // fileStorage also accepts a String directly, read back by giving its class.
        assertTrue(store.fileStorage.put("text", "in a file"))
        assertEquals("in a file", store.fileStorage.get("text", String::class))
    }

    @Test
    fun `remove, contains and clear`() = runBlocking {
        store.put("kept", "value")
        store.put("removed", "value")
        store.put("file", text(twoMiB))

        assertTrue(store.remove("removed"))
        assertFalse(store.contains("removed"))
        assertNull(store.getString("removed"))
        assertFalse(store.remove("never stored"))
        assertTrue(store.contains("kept"))
        assertTrue(store.contains("file"))

        // clear empties both places, including the file-backed "file" entry.
        assertTrue(store.clear())
        assertFalse(store.contains("kept"))
        assertFalse(store.contains("file"))
    }

    @Test
    fun `a value written again under another type replaces the first`() = runBlocking {
        // The 2 MiB array lands in a file. Rewriting the key with a small string must remove that
        // file, or the old value would still be found there.
        store.put("key", text(twoMiB))
        store.put("key", "small now")

        assertFalse(store.fileStorage.contains("key"))
        assertEquals("small now", store.getString("key"))
    }

    @Test
    fun `a key stored as one type and read as another gives null`() = runBlocking {
        store.put("word", "not a number")

        // Reading a String value as Int, Boolean or a Set of Int gives null rather than throwing.
        assertNull(store.getInt("word"))
        assertNull(store.getBoolean("word"))
        assertNull(store.getSet("word", Int::class))
    }
}
