// Stand-in for the RAVEN app's backend (BuildConfig.RAVEN_BACKEND_URL, https://backend.example), for tests
// and local runs. It serves over HTTPS on 127.0.0.1:443 only the endpoints and fields the app's client code
// (core/network, core/calls) calls, keeps all state in memory and does the work itself: accounts, devices,
// prekey bundles, per-device message and call-signal queues with acknowledgement, presence, files in chunks,
// content capabilities and view-once grants, device enrollment challenges and device links, push endpoint
// records, TURN credentials (no TURN server is run) and billing answering "no subscription".
// The build makes its key (keytool, self-signed for backend.example) and the hosts file that maps that name to
// 127.0.0.1 (pom.xml); tests and the README command set -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore.
// Settings (system properties): raven.backend.keystore, raven.backend.keystorePassword, raven.backend.turnUrls,
// raven.backend.turnSecret, raven.backend.attestationRoots, raven.backend.appPackage,
// raven.backend.appSignatureSha256 (see KeyAttestationCheck).
package com.taltavex.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.CharacterCodingException
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

/** A refused request: the status, the body's error code and any headers the client needs with it. */
class Refusal(
    val status: Int,
    val code: String = defaultCode(status),
    val headers: Map<String, String> = emptyMap(),
) : RuntimeException(code)

class Reply(val status: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

/** Every JSON answer carries one Content-Type and one Cache-Control: no-store, as the strict parsers want. */
fun jsonReply(status: Int, body: Any, headers: Map<String, String> = emptyMap()) = Reply(
    status,
    body.toString().encodeToByteArray(),
    mapOf("Content-Type" to "application/json; charset=utf-8", "Cache-Control" to "no-store") + headers,
)

fun defaultCode(status: Int): String = when (status) {
    400 -> "BAD_REQUEST"
    401 -> "AUTH_REQUIRED"
    403 -> "FORBIDDEN"
    404 -> "NOT_FOUND"
    405 -> "METHOD_NOT_ALLOWED"
    409 -> "CONFLICT"
    410 -> "GONE"
    413 -> "PAYLOAD_TOO_LARGE"
    429 -> "RATE_LIMITED"
    503 -> "UNAVAILABLE"
    else -> "INTERNAL"
}

/** One request as a handler sees it; [device] is the authenticated caller on bearer routes. */
class Call(
    val params: List<String>,
    val query: Map<String, String>,
    private val exchange: HttpExchange,
    val body: ByteArray,
    private val device: Device?,
) {
    val caller: Device get() = checkNotNull(device)
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun json(): JSONObject = JSONObject(body.decodeToString(throwOnInvalidSequence = true))
}

/**
 * [pattern] segments are literal or "{}" (captured, percent-decoded); [family] headers go on every answer of
 * the route, refusals included; [badRequest] is the code for a malformed request.
 */
class Route(
    val method: String,
    pattern: String,
    val auth: Boolean,
    val family: Map<String, String> = emptyMap(),
    val badRequest: String = "BAD_REQUEST",
    val handle: (Call) -> Reply,
) {
    private val parts = pattern.trim('/').split('/')

    fun match(segments: List<String>): List<String>? {
        if (segments.size != parts.size) return null
        val captured = mutableListOf<String>()
        for ((part, segment) in parts.zip(segments)) {
            if (part == "{}") captured += segment else if (part != segment) return null
        }
        return captured
    }
}

class BackendStandIn(val state: StandInState = StandInState()) {
    private val routes: List<Route> = accountRoutes(state) + messageRoutes(state) + contentPolicyRoutes(state) +
        enrollmentRoutes(state, VerifiedProofCheck(state.challenges))
    private var server: HttpsServer? = null

    fun start(port: Int = 443): BackendStandIn {
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.executor = Executors.newCachedThreadPool { task -> Thread(task, "backend-stand-in").apply { isDaemon = true } }
        https.createContext("/") { exchange -> exchange.use { send(it, answer(it)) } }
        https.start()
        server = https
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange): Reply {
        val segments = exchange.requestURI.rawPath.trim('/').split('/').map(::decode)
        val matching = routes.filter { it.match(segments) != null }
        if (matching.isEmpty()) return refusal(Refusal(404), emptyMap())
        val route = matching.firstOrNull { it.method == exchange.requestMethod } ?: return refusal(Refusal(405), emptyMap())
        return try {
            val body = exchange.requestBody.use { it.readNBytes(MAX_BODY_BYTES + 1) }
            if (body.size > MAX_BODY_BYTES) throw Refusal(413)
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            synchronized(state) {
                val device = if (route.auth) {
                    state.authenticate(exchange.requestHeaders.getFirst("Authorization")) ?: throw Refusal(401)
                } else {
                    null
                }
                val reply = route.handle(Call(route.match(segments)!!, query, exchange, body, device))
                Reply(reply.status, reply.body, route.family + reply.headers)
            }
        } catch (refused: Refusal) {
            refusal(refused, route.family)
        } catch (malformed: JSONException) {
            refusal(Refusal(400, route.badRequest), route.family)
        } catch (malformed: IllegalArgumentException) {
            refusal(Refusal(400, route.badRequest), route.family)
        } catch (malformed: CharacterCodingException) {
            refusal(Refusal(400, route.badRequest), route.family)
        } catch (failure: Exception) {
            refusal(Refusal(500), route.family)
        }
    }

    private fun refusal(refused: Refusal, family: Map<String, String>): Reply =
        jsonReply(refused.status, JSONObject().put("error", refused.code), family + refused.headers)

    private fun send(exchange: HttpExchange, reply: Reply) {
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
    }

    // A '+' in a path or query stays a '+'; only %XX escapes are decoded.
    private fun decode(value: String): String = URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8)

    private fun sslContext(): SSLContext {
        val password = System.getProperty("raven.backend.keystorePassword", "raven-standin").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("raven.backend.keystore", "target/backend-standin/backend.p12")).use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    companion object {
        // 32 MiB of message body plus its JSON envelope.
        const val MAX_BODY_BYTES = 48 * 1024 * 1024
        private var shared: BackendStandIn? = null

        /**
         * Starts one stand-in per JVM (the tests' helper). When port 443 is already served, e.g. by the README
         * command, that server is used instead and null is returned.
         */
        @Synchronized
        fun startOnce(): BackendStandIn? {
            shared?.let { return it }
            return try {
                BackendStandIn().start().also { shared = it }
            } catch (taken: BindException) {
                null
            }
        }
    }
}

fun main() {
    BackendStandIn().start()
    println("RAVEN backend stand-in: https://backend.example (127.0.0.1:443); Ctrl-C stops it")
    Thread.currentThread().join()
}
