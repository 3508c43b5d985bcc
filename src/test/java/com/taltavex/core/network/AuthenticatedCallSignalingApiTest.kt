/*
 * Checks submission of opaque call signals: the request path, the bearer and idempotency headers,
 * and the JSON body, then an error mapping and a receipt check. The local function submit sends
 * the same arguments every time, so the reply queued on the server decides each outcome.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthenticatedCallSignalingApiTest {
    private val bob = MessagingDeviceAddress(MessagingAccountId("bob"), 2)

    @Test
    fun submitsSignalsAndMapsErrorsAndBadReceipts() = runBlocking {
        LocalHttpsServer().use { server ->
            val api = AuthenticatedCallSignalingApi(server.transport(), MessagingDeviceAddress(MessagingAccountId("alice"), 1)) { 1_000L }
            // Targets device 2 with the three bytes 1, 2, 3. signal-1 is expected to come back as
            // the Idempotency-Key header.
            suspend fun submit() = api.submitOpaqueSignal(bob, byteArrayOf(1, 2, 3), 61_000L, "signal-1")

            server.reply(200, """{"serverEnvelopeId":"env-1","recipientDeviceId":2,"acceptedAtEpochMillis":1001}""")
            assertEquals(NetworkResult.Success(OpaqueCallSignalReceipt("env-1", 2, 1001L, null)), submit())
            val sent = server.requests.single()
            assertEquals("POST /v1/calls/signals", "${sent.method} ${sent.uri}")
            // The token comes from the transport the server hands out.
            assertEquals("Bearer token-alice", sent.header("Authorization"))
            assertEquals("signal-1", sent.header("Idempotency-Key"))
            val body = JSONObject(sent.text)
            // Account ids go on the wire as plain strings.
            assertEquals("alice", body.get("senderAccountId"))
            assertEquals("bob", body.get("recipientAccountId"))
            // AQID is the standard Base64 encoding of the bytes 1, 2, 3.
            assertEquals("AQID", body.get("ciphertextBase64"))

            server.reply(409, """{"error":"CONFLICT"}""")
            // A 409 reply maps to the error field of the body.
            assertEquals("CONFLICT", (submit() as NetworkResult.Failure).code)
            // A receipt for another device is refused.
            server.reply(200, """{"serverEnvelopeId":"env-1","recipientDeviceId":3,"acceptedAtEpochMillis":1001}""")
            // The receipt names device 3 while the signal went to device 2.
            assertEquals("MALFORMED_CALL_SIGNAL_SUBMIT_RESPONSE", (submit() as NetworkResult.Failure).code)
        }
    }
}
