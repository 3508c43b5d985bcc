/*
 * Runs a loopback HTTPS server that answers each incoming request with the next reply the test has
 * queued, so the app's real HTTPS engine can be exercised end to end. A test enqueues replies with
 * reply(), makes calls through engine() or transport(), then reads requests to check what was
 * sent. Handler threads and the test thread share the request list, the reply queue and the unsent
 * counter. Constructing the server swaps the JVM-wide HttpsURLConnection socket factory, so it
 * must be closed, normally through use, to put the previous factory back.
 */
package com.taltavex.core.network

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.Certificate
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * An HTTPS server on 127.0.0.1 for the network tests. Its certificate is self-signed (keytool, SAN
 * IP:127.0.0.1) and trusted only while the server runs, through HttpsURLConnection's default socket
 * factory. Replies are served in the order given; every request is recorded.
 */
class LocalHttpsServer : Closeable {
    /**
     * A request as the handler recorded it; the body is read in full before a reply is chosen.
     */
    class Request(val method: String, val uri: String, val headers: Map<String, List<String>>, val body: ByteArray) {
        val text: String get() = body.decodeToString()
        /**
         * Looks up a header ignoring case and returns its first value, or null when the request
         * has no such header.
         */
        fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    /**
     * handle, when set, runs on the handler thread after the reply is dequeued and before any
     * header is written.
     */
    class Reply(val status: Int, val body: String = "", val headers: List<Pair<String, String>> = JSON, val handle: (() -> Unit)? = null)

    /**
     * Copy-on-write because handler threads append while the test thread reads; a request is
     * recorded even when it ends up with the 599 fallback reply.
     */
    val requests = CopyOnWriteArrayList<Request>()
    /** Replies the client was no longer there to take. */
    val unsent = AtomicInteger()
    /**
     * Consumed first in, first out, one reply per request in arrival order.
     */
    private val replies = LinkedBlockingQueue<Reply>()
    /**
     * A cached pool, so several requests can each wait in poll at the same time without blocking
     * one another.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Captured before init replaces the default, so that close can restore it.
     */
    private val previousFactory: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * Port 0 lets the system pick a free port, read back into port below; a backlog of 0 keeps the
     * system default.
     */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(serverContext)
        executor = this@LocalHttpsServer.executor
        createContext("/") { exchange ->
            exchange.use {
                requests += Request(it.requestMethod, it.requestURI.toString(), it.requestHeaders.toMap(), it.requestBody.readBytes())
                // Waits up to five seconds for the test to queue a reply; if none arrives, the
                // client gets a 599 with body {} instead of hanging.
                val reply = replies.poll(5, TimeUnit.SECONDS) ?: Reply(599, "{}")
                reply.handle?.invoke()
                reply.headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
                val body = reply.body.encodeToByteArray()
                try {
                    // A length of -1 tells HttpExchange that there is no body, so Reply(204) with
                    // an empty body sends headers only; otherwise a fixed length is declared.
                    it.sendResponseHeaders(reply.status, if (body.isEmpty()) -1 else body.size.toLong())
                    if (body.isNotEmpty()) it.responseBody.write(body)
                } catch (_: IOException) {
                    // Writing fails with an IOException once the client has closed the connection;
                    // such replies are counted rather than failing the handler.
                    unsent.incrementAndGet()
                }
            }
        }
        start()
    }
    val port: Int = server.address.port

    init {
        // Runs after all property initializers, so the server is already started; from here until
        // close, every HttpsURLConnection in the JVM trusts only the local certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
    }

    /**
     * Queues replies in argument order; they are served to requests in that same order.
     */
    fun reply(vararg next: Reply) = next.forEach { replies.add(it) }

    fun reply(status: Int, body: String = "", headers: List<Pair<String, String>> = JSON) = reply(Reply(status, body, headers))

    /** The real engine; the app's URLs name no port (443), so requests are pointed at this server's port. */
    fun engine(maxResponseBytes: Int = 4 * 1024 * 1024): BackendHttpEngine {
        // Each call builds a new engine with its own response size cap, 4 MiB by default.
        val engine = CancellableHttpsBackendEngine(maxResponseBytes)
        return BackendHttpEngine { request ->
            engine.execute(BackendHttpRequest(request.method, request.url.replaceFirst("https://127.0.0.1/", "https://127.0.0.1:$port/"), request.headers, request.body))
        }
    }

    /**
     * Uses the shared session's endpoint and credentials with a fresh engine at the default cap.
     */
    fun transport(): AuthenticatedBackendTransport =
        AuthenticatedBackendTransport(session.endpoint, session.credentialProvider(), engine())

    override fun close() {
        // Stops without waiting for open exchanges; shutdownNow then interrupts any handler still
        // blocked in poll.
        server.stop(0)
        executor.shutdownNow()
        // Restored last, after the server and its threads are stopped.
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory)
    }

    companion object {
        /**
         * No port and no trailing slash, so the endpoint URLs built from it match the prefix that
         * engine() rewrites.
         */
        const val URL = "https://127.0.0.1"
        val JSON = listOf("Content-Type" to "application/json; charset=utf-8")
        /**
         * One session shared by every server in the JVM, for account alice on device 1.
         */
        val session: BackendSessionConfiguration =
            BackendSessionConfiguration.create(URL, "alice", 1, "token-alice".encodeToByteArray())

        private const val PASSWORD = "changeit"
        /**
         * Lazy and held in the companion, so keytool runs at most once per JVM and all servers
         * share the same key and certificate.
         */
        private val keyStore: KeyStore by lazy {
            // Made anew in each test run, so its two-day validity never runs out.
            val file = File("target/test-tls/localhost.p12")
            // keytool -genkeypair refuses an alias that already exists in the store, so an old
            // file is removed first.
            file.delete()
            run {
                file.parentFile.mkdirs()
                // Uses the keytool that ships with the running JDK.
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "local", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
                ).redirectErrorStream(true).start()
                // Error output is merged into standard output, so a failed run reports keytool's
                // own message.
                check(process.waitFor() == 0) { process.inputStream.readBytes().decodeToString() }
            }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        }
        /**
         * The alias must match the -alias given to keytool.
         */
        private val certificate: Certificate by lazy { keyStore.getCertificate("local") }
        private val serverContext: SSLContext by lazy {
            // The server presents the generated key pair; it is unlocked with the same password
            // that was passed as -keypass.
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD.toCharArray()) }
            // Null trust managers and random source select the defaults; the server does not ask
            // clients for certificates.
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
        private val clientContext: SSLContext by lazy {
            // load(null, null) creates an empty store, so the generated certificate is the only
            // trust anchor in it.
            val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("local", certificate) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
            // No key managers, so the client presents no certificate of its own.
            SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        }
    }
}
