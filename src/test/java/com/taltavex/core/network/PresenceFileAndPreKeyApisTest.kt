/*
 * Drives the presence, file chunk and pre-key clients against the local HTTPS server. Each test
 * queues canned replies, makes a call through the real authenticated transport, and checks both
 * the parsed result and the request the server recorded. Error statuses and malformed bodies are
 * checked to map to null, a failure code or a FileTransferException.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.SerializedSignalPreKeyBundle
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PresenceFileAndPreKeyApisTest {
    @Test
    fun queriesPresence() = runBlocking {
        LocalHttpsServer().use { server ->
            val api = ContactPresenceApi(server.transport(), LocalHttpsServer.session)
            // Carol is asked for but missing from the reply; only bob comes back.
            server.reply(200, """{"people":[{"accountId":"bob","lastSeenEpochMillis":5,"onlineForMillis":30000}]}""")
            assertEquals(listOf(ContactPresence("bob", 5L, 30_000L)), api.query(listOf("bob", "carol")))
            // The request body lists the asked accounts in the order they were given.
            assertEquals("""{"accounts":["bob","carol"]}""", server.requests.single().text)

            server.reply(503, "{}")
            // A server error comes back as null, not as an exception.
            assertNull(api.query(listOf("bob")))
            // Presence of an account that was not asked for is refused.
            server.reply(200, """{"people":[{"accountId":"mallory","lastSeenEpochMillis":5,"onlineForMillis":0}]}""")
            // Bob was asked for but only mallory answered, so the whole answer is refused.
            assertNull(api.query(listOf("bob")))
        }
    }

    @Test
    fun movesFileChunks() = runBlocking {
        LocalHttpsServer().use { server ->
            val files = AuthenticatedFileTransport(server.transport())
            // A 32-character hex file id.
            val id = "0123456789abcdef0123456789abcdef"
            val chunk = ByteArray(64) { it.toByte() }
            // Two replies are queued: 204 for the PUT, then 64 bytes of x with no Content-Type
            // header for the GET.
            server.reply(LocalHttpsServer.Reply(204), LocalHttpsServer.Reply(200, "x".repeat(64), emptyList()))
            files.putChunk(id, 0, chunk)
            // The chunk goes up as a raw octet stream under its index in the path.
            assertEquals("PUT /v1/files/$id/chunks/0 application/octet-stream", server.requests.single().let { "${it.method} ${it.uri} ${it.header("Content-Type")}" })
            assertArrayEquals(chunk, server.requests.single().body)
            assertArrayEquals("x".repeat(64).encodeToByteArray(), files.getChunk(id, 0))

            server.reply(413, "{}")
            // HTTP 413 is surfaced as a FileTransferException with code PAYLOAD_TOO_LARGE.
            assertEquals("PAYLOAD_TOO_LARGE", codeOf { files.putChunk(id, 1, chunk) })
            // A chunk shorter than any sealed chunk is refused.
            server.reply(200, "short", emptyList())
            // The five-byte body is shorter than any valid chunk.
            assertEquals("INVALID_FILE_CHUNK", codeOf { files.getChunk(id, 1) })
        }
    }

    @Test
    fun publishesPreKeys() = runBlocking {
        LocalHttpsServer().use { server ->
            val publisher = AuthenticatedRavenPreKeyPublisher(server.transport())
            // The single bytes 1 and 5 in this bundle are sent as base64 AQ== and BQ==, as checked
            // below.
            val bundle = SerializedSignalPreKeyBundle(7, 1, null, null, 2, byteArrayOf(1), byteArrayOf(2), byteArrayOf(3), 4, byteArrayOf(5), byteArrayOf(6))
            server.reply(200, """{"status":"ok"}""")
            assertEquals(NetworkResult.Success(Unit), publisher.publish(bundle))
            val sent = JSONObject(server.requests.single().text)
            assertEquals(listOf(7, "AQ==", "BQ=="), listOf(sent.get("registrationId"), sent.get("signedPreKeyPublicBase64"), sent.get("kyberPreKeyPublicBase64")))

            server.reply(400, "{}")
            // HTTP 400 maps to the failure code BAD_REQUEST.
            assertEquals("BAD_REQUEST", (publisher.publish(bundle) as NetworkResult.Failure).code)
            server.reply(200, """{"status":"ok","extra":1}""")
            // A receipt carrying any field besides status is refused even though the status is ok.
            assertEquals(NetworkResult.Failure("INVALID_PREKEY_RECEIPT"), publisher.publish(bundle))
        }
    }

    /**
     * Returns the code of a FileTransferException thrown by block; any other exception propagates
     * to the test.
     */
    private suspend fun codeOf(block: suspend () -> Unit): String {
        try {
            block()
        } catch (error: FileTransferException) {
            return error.code
        }
        fail("no FileTransferException")
        // fail always throws, but it is declared to return void, so Kotlin still needs a return
        // here.
        return ""
    }
}
