// Stand-in for the ad server, which is not rebuilt: a small HTTP server on a free loopback port
// that issues access tokens for the API keys it was started with, takes telemetry batches and
// answers requests that carry a token it issued. It keeps all it received for its caller to read.
package adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class AdServerStandIn(vararg apiKeys: String) {

    private val acceptedApiKeys = apiKeys.toSet()
    private val tokenExpiries = ConcurrentHashMap<String, Long>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Bodies of the token requests, accepted or not. */
    val tokenRequests = CopyOnWriteArrayList<JSONObject>()
    val telemetryEvents = CopyOnWriteArrayList<JSONObject>()
    /** Paths of the requests answered with 200 for a valid token. */
    val authorizedRequests = CopyOnWriteArrayList<String>()

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun start(): AdServerStandIn {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query
        when {
            exchange.requestMethod == "POST" && path == "/lanSdkAccessTokens" && query == "action=create" -> {
                val request = JSONObject(body)
                tokenRequests.add(request)
                if (request.optString("clientSecret") in acceptedApiKeys) {
                    val token = UUID.randomUUID().toString()
                    val expiresAt = System.currentTimeMillis() + 60 * 60 * 1000
                    tokenExpiries[token] = expiresAt
                    val value = JSONObject().put("token", token).put("expiresAt", expiresAt)
                    respond(exchange, 200, JSONObject().put("value", value))
                } else {
                    respond(exchange, 401, JSONObject().put("message", "Unknown API key"))
                }
            }
            exchange.requestMethod == "POST" && path == "/lanSdkTelemetryEvents" && query == "action=submit" -> {
                val events = JSONArray(JSONObject(body).getString("events"))
                for (i in 0 until events.length()) telemetryEvents.add(events.getJSONObject(i))
                respond(exchange, 200, JSONObject())
            }
            else -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val expiresAt = token?.let { tokenExpiries[it] }
                if (expiresAt != null && expiresAt > System.currentTimeMillis()) {
                    authorizedRequests.add(path)
                    respond(exchange, 200, JSONObject().put("value", "ok"))
                } else {
                    respond(exchange, 401, JSONObject().put("message", "Missing or invalid access token"))
                }
            }
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
