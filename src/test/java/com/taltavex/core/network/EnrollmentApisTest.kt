/*
 * Checks public account registration and the authenticated enrollment challenge request against
 * LocalHttpsServer. Registration is expected to normalize the requested name before sending it. It
 * must refuse a reply that names a different account and map 409 to USERNAME_TAKEN. The challenge
 * request sends device metadata and decodes the nonce. It is refused when the server's reply lacks
 * no-store caching.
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
class EnrollmentApisTest {
    @Test
    fun registersPublicAccounts() = runBlocking {
        LocalHttpsServer().use { server ->
            val api = PublicEnrollmentApi(LocalHttpsServer.URL, server.engine(65_536))
            server.reply(201, """{"accountId":"alice_1","deviceId":1,"bearerToken":"rvs1_token"}""")
            // The surrounding spaces, the @ and the capital letter are expected to be dropped,
            // giving alice_1 both on the wire and in the session.
            val session = (api.register(" @Alice_1 ", "Alice") as NetworkResult.Success).value
            // The session endpoint is expected to point at the server's URL.
            assertEquals(listOf("alice_1", "1", LocalHttpsServer.URL), listOf(session.accountId, "${session.deviceId}", session.endpoint.baseUrl))
            val sent = server.requests.single()
            assertEquals("POST /v1/enrollments", "${sent.method} ${sent.uri}")
            assertEquals("alice_1", JSONObject(sent.text).get("username"))

            server.reply(409, "{}")
            // A 409 reply is expected to map to USERNAME_TAKEN.
            assertEquals(NetworkResult.Failure("USERNAME_TAKEN"), api.register("alice_1", "Alice"))
            // The server must register the name that was asked for.
            server.reply(201, """{"accountId":"mallory","deviceId":1,"bearerToken":"rvs1_token"}""")
            assertEquals(NetworkResult.Failure("REGISTRATION_UNAVAILABLE"), api.register("alice_1", "Alice"))
        }
    }

    @Test
    fun requestsEnrollmentChallenges() = runBlocking {
        LocalHttpsServer().use { server ->
            val api = AuthenticatedDeviceEnrollmentApi(server.transport(), 1) { 1_000L }
            val request = DeviceEnrollmentChallengeRequest("request-1", AndroidDeviceClientMetadata("1.0", 1L, 35, "Google", "Pixel"))
            // Nonce bytes are 0 through 31, so a byte-order or offset error would show in the
            // comparison.
            val nonce = ByteArray(32) { it.toByte() }
            val headers = LocalHttpsServer.JSON + ("Cache-Control" to "no-store")
            // The challenge expires at 61,000 ms.
            val body = """{"challengeId":"challenge-1","nonceBase64":"${Base64.getEncoder().encodeToString(nonce)}","expiresAtEpochMillis":61000}"""
            server.reply(200, body, headers)
            val challenge = (api.requestChallenge(request) as NetworkResult.Success).value
            assertEquals("challenge-1", challenge.challengeId)
            assertArrayEquals(nonce, challenge.nonce)
            assertEquals("Pixel", JSONObject(server.requests.single().text).getJSONObject("metadata").get("model"))

            server.reply(503, "{}")
            // A 503 reply is expected to map to BACKEND_UNAVAILABLE.
            assertEquals("BACKEND_UNAVAILABLE", (api.requestChallenge(request) as NetworkResult.Failure).code)
            // A challenge the server lets caches keep is refused.
            server.reply(200, body)
            // The same body without the no-store header is refused.
            assertEquals(NetworkResult.Failure("MALFORMED_ENROLLMENT_CHALLENGE"), api.requestChallenge(request))
        }
    }
}
