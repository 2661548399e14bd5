// The start: a host app's part, run in Robolectric against the ad server's stand-in.
import adserver.AdServerStandIn
import android.Manifest
import android.os.Looper
import com.linkedin.audiencenetwork.LinkedInAudienceNetwork
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric supplies the application, permission shadows and main looper that the SDK needs on
 * the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    @Test
    fun run() {
        val acceptedApiKey = "example-api-key"
        val server = AdServerStandIn(acceptedApiKey).start()
        System.setProperty("lansdk.base.url", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        // Granted on the shadowed application before initialize so permission checks through the
        // application context see it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // Setting example.apiKey to another key makes the run show a refused initialize.
        val apiKey = System.getProperty("example.apiKey", acceptedApiKey)

        // Null here means no answer arrived within five seconds, not a failure.
        val initialized = await { done -> LinkedInAudienceNetwork.initialize(app, "1.0", apiKey, done) }
        idleUntil { server.telemetryEvents.isNotEmpty() }
        println("SDK version: ${LinkedInAudienceNetwork.getVersion()}")
        println("initialize: $initialized")
        println("isInitialized: ${LinkedInAudienceNetwork.isInitialized()}")
        println("bidder token: ${LinkedInAudienceNetwork.bidderToken}")
        println("token requests received: ${server.tokenRequests.size}")
        println("telemetry events received: ${server.telemetryEvents.size}")

        // CoreServiceProvider posts shutdown's answer to the main context, so it is seen only
        // while await idles the looper.
        val shutDown = await { done -> LinkedInAudienceNetwork.shutdown(app, done) }
        println("shutdown: $shutDown")
        println("isInitialized: ${LinkedInAudienceNetwork.isInitialized()}")
        server.stop()
    }

    /** Runs the main looper, where the SDK calls back, until [done] or 5 seconds pass. */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // idle runs tasks already queued on the main looper; the sleep gives background
            // threads time to post more work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Turns a callback call into a value: a synchronous answer ends the wait at once, and a
     * timeout returns null.
     */
    private fun await(call: ((Boolean) -> Unit) -> Unit): Boolean? {
        var result: Boolean? = null
        call { result = it }
        idleUntil { result != null }
        return result
    }
}
