package com.linkedin.audiencenetwork

import adserver.AdServerStandIn
import android.Manifest
import android.app.Application
import android.os.Looper
import com.linkedin.audiencenetwork.core.CoreComponent
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the ad server's stand-in for each test and points the SDK at it; shuts the SDK down after.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {

    protected val apiKey = "test-api-key"
    protected lateinit var server: AdServerStandIn
    protected lateinit var app: Application

    /**
     * Throws when no component exists, so it is only valid between initialize and shutdown.
     */
    internal val component: CoreComponent
        get() = CoreServiceProvider.component!!

    @Before
    fun startServer() {
        server = AdServerStandIn(apiKey).start()
        // Set for each test, since every started server reports its own base URL.
        System.setProperty("lansdk.base.url", server.baseUrl)
        app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
    }

    @After
    fun shutDownSdk() {
        // Runs only while a component exists, so a test that already shut down is not shut down
        // again.
        if (CoreServiceProvider.component != null) await<Boolean> { LinkedInAudienceNetwork.shutdown(app, it) }
        server.stop()
    }

    protected fun initializeSdk(key: String = apiKey) =
        await<Boolean> { LinkedInAudienceNetwork.initialize(app, "1.0", key, it) }

    /** Runs the main looper, where the SDK calls back, until [done] or the timeout. */
    protected fun idleUntil(timeoutMs: Long = 5_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Checks once more so a condition met during the last pass counts; otherwise it returns
        // false at timeout.
        return done()
    }

    /**
     * Returns null when no answer came in time, which callers can tell apart from a false answer.
     */
    protected fun <T> await(call: ((T) -> Unit) -> Unit): T? {
        var result: T? = null
        call { result = it }
        idleUntil { result != null }
        return result
    }

    /** Keeps the one answer a request gets: its response, or its failure's status code. */
    protected class Answer<T> : HttpResponseListener<T> {
        /**
         * Volatile because the answer may be set on a network thread while the test thread polls
         * these fields.
         */
        @Volatile var response: HttpResponse<T>? = null
        @Volatile var failureStatus: Int? = null

        override fun onSuccess(response: HttpResponse<T>) {
            this.response = response
        }

        override fun onFailure(reason: String, httpStatusCode: Int) {
            // This is NO_HTTP_STATUS_CODE (-1) when the server gave no answer.
            failureStatus = httpStatusCode
        }
    }
}
