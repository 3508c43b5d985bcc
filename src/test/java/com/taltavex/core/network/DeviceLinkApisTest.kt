/*
 * Checks both sides of device linking. The source device creates a link and reads its status over
 * an authenticated transport. The target device fetches a challenge without a session. Both sides
 * compare each reply with the link scope they hold and refuse a reply for another account or
 * another link. The helper scopeJson renders the fixed scope as a reply body, so a matching reply
 * parses back equal to scope.
 */
package com.taltavex.core.network

import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceLinkApisTest {
    /**
     * The clock is fixed; the scope expires 100,000 ms later.
     */
    private val now = 1_000_000L
    /**
     * The link id is the prefix plus 64 characters, with source device 1, target device 2 and
     * directory revision 41.
     */
    private val scope = DeviceLinkScope("dlnk_" + "a".repeat(64), "alice", 1, 2, now + 100_000L, "41")
    private val headers = LocalHttpsServer.JSON + listOf("Raven-Device-Link" to "1", "Cache-Control" to "no-store")
    /**
     * Writes the same fields as scope. The account id can be overridden to build a reply for
     * another account.
     */
    private fun scopeJson(accountId: String = "alice") = JSONObject()
        .put("protocolVersion", scope.protocolVersion).put("linkId", scope.linkId).put("accountId", accountId)
        .put("sourceDeviceId", 1).put("targetDeviceId", 2)
        .put("expiresAtEpochMillis", scope.expiresAtEpochMillis).put("directoryRevision", "41")

    @Test
    fun sourceCreatesAndReadsLinks() = runBlocking {
        LocalHttpsServer().use { server ->
            val api = HttpDeviceLinkSourceApi(LocalHttpsServer.session, server.transport()) { now }
            server.reply(201, scopeJson().toString(), headers)
            // Returns the parsed scope, which must equal the one built above.
            assertEquals(NetworkResult.Success(scope), api.create("request-1", "41", DeviceLinkSecret.random()))
            // The create body holds exactly three keys: requestId, directoryRevision and
            // grantSecretBase64.
            assertEquals(setOf("requestId", "directoryRevision", "grantSecretBase64"), JSONObject(server.requests.single().text).keySet())

            server.reply(409, """{"error":"DEVICE_LINK_CONFLICT"}""", headers)
            // The 409 body's DEVICE_LINK_CONFLICT is expected to surface as CONFLICT, while the
            // 410 below keeps its code unchanged.
            assertEquals("CONFLICT", (api.status(scope.linkId) as NetworkResult.Failure).code)
            // A link of another account is refused.
            server.reply(200, scopeJson("mallory").put("state", "CREATED").toString(), headers)
            assertEquals(NetworkResult.Failure("MALFORMED_DEVICE_LINK_RESPONSE"), api.status(scope.linkId))
        }
    }

    @Test
    fun targetFetchesChallenges() = runBlocking {
        LocalHttpsServer().use { server ->
            val api = HttpDeviceLinkTargetApi(LocalHttpsServer.URL, server.engine(8192)) { now }
            val secret = DeviceLinkSecret.random()
            // A 32-byte nonce, every byte 7, that must come back unchanged after Base64 decoding.
            val nonce = ByteArray(32) { 7 }
            // put changes this same object, so the later reply reuses it with only challengeId
            // replaced.
            val challenge = scopeJson().put("challengeId", scope.linkId).put("nonceBase64", Base64.getEncoder().encodeToString(nonce))
            server.reply(200, challenge.toString(), headers)
            val received = (api.challenge(scope, secret) as NetworkResult.Success).value
            assertEquals(scope, received.scope)
            assertArrayEquals(nonce, received.nonce)
            val sent = server.requests.single()
            assertEquals("POST /v1/device-links/${scope.linkId}/challenge", "${sent.method} ${sent.uri}")
            assertEquals(null, sent.header("Authorization"))

            server.reply(410, """{"error":"DEVICE_LINK_EXPIRED"}""", headers)
            // A 410 reply keeps DEVICE_LINK_EXPIRED as its failure code.
            assertEquals(NetworkResult.Failure("DEVICE_LINK_EXPIRED"), api.challenge(scope, secret))
            // A challenge for another link is refused.
            server.reply(200, challenge.put("challengeId", "dlnk_" + "b".repeat(64)).toString(), headers)
            assertEquals(NetworkResult.Failure("MALFORMED_DEVICE_LINK_RESPONSE"), api.challenge(scope, secret))
        }
    }
}
