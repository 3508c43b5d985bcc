/*
 * Tests the HTTPS engine against LocalHttpsServer. It covers a request body on DELETE, repeated
 * response headers, a 302 returned as-is rather than followed, a size cap on responses, and
 * cancellation that drops the connection. The cancellation part uses two latches to pair the
 * server thread with the coroutine, so the call is cancelled while the server is known to be
 * holding its reply.
 */
package com.taltavex.core.network

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CancellableHttpsBackendEngineTest {
    /**
     * Builds a request to the loopback port with an Accept header; the body is empty unless one is
     * given.
     */
    private fun request(method: BackendHttpMethod, port: Int, body: ByteArray = ByteArray(0)) =
        BackendHttpRequest(method, "https://127.0.0.1:$port/v1/x", mapOf("Accept" to "application/json"), body)

    @Test
    fun sendsBodiesWithAnyMethodReturnsRedirectsAndAllHeaders() = runBlocking {
        LocalHttpsServer().use { server ->
            val engine = CancellableHttpsBackendEngine()
            server.reply(204, headers = listOf("Raven-Test" to "a", "Raven-Test" to "b"))
            val deleted = engine.execute(request(BackendHttpMethod.DELETE, server.port, "{\"token\":1}".encodeToByteArray()))
            assertEquals("DELETE", server.requests.single().method)
            assertEquals("{\"token\":1}", server.requests.single().text)
            assertEquals(204, deleted.statusCode)
            // The name is matched ignoring case. Both values of the repeated header are expected
            // in the order sent.
            assertEquals(listOf("a", "b"), deleted.headers.entries.single { it.key.equals("Raven-Test", true) }.value)

            server.reply(302, "{}", listOf("Location" to "https://127.0.0.1:${server.port}/elsewhere"))
            val redirect = engine.execute(request(BackendHttpMethod.GET, server.port))
            assertEquals(302, redirect.statusCode)
            assertArrayEquals("{}".encodeToByteArray(), redirect.body)
            // Exactly two requests reached the server, so the redirect was returned rather than
            // followed.
            assertEquals(2, server.requests.size)
        }
    }

    @Test
    fun refusesOversizedBodiesAndDisconnectsWhenCancelled() = runBlocking {
        LocalHttpsServer().use { server ->
            server.reply(200, "x".repeat(9000))
            try {
                // A 9000-byte body is over the 8192-byte cap, so execute must throw IOException;
                // reaching fail means it did not.
                CancellableHttpsBackendEngine(maxResponseBytes = 8192).execute(request(BackendHttpMethod.GET, server.port))
                fail("oversized response accepted")
            } catch (_: IOException) {
            }

            val arrived = CountDownLatch(1)
            val release = CountDownLatch(1)
            // The reply's hook counts down arrived, then waits up to 10 s on release before
            // sending the 4,000,000-byte body.
            server.reply(LocalHttpsServer.Reply(200, "x".repeat(4_000_000)) { arrived.countDown(); release.await(10, TimeUnit.SECONDS) })
            // The call runs on Dispatchers.Default because the test thread is about to block in
            // arrived.await. A call left on the runBlocking thread could never start.
            val call = async(Dispatchers.Default) { CancellableHttpsBackendEngine().execute(request(BackendHttpMethod.POST, server.port)) }
            // Waits up to 5 s for the server to report that the request arrived.
            assertTrue(arrived.await(5, TimeUnit.SECONDS))
            // The server still holds the response back: only the dropped connection can end the call.
            withTimeout(2_000) {
                call.cancel()
                call.join()
            }
            assertTrue(call.isCancelled)
            // The connection is gone, so the held-back reply finds no reader.
            release.countDown()
            // Polls every 20 ms, for up to 5 s, until the server's unsent counter becomes nonzero.
            withTimeout(5_000) { while (server.unsent.get() == 0) delay(20) }
        }
    }
}
