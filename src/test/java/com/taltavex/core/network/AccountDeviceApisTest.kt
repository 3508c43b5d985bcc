/*
 * Checks two authenticated account APIs against LocalHttpsServer, queueing each reply before the
 * call it answers. The device test lists devices and revokes one using the revision from the
 * listing. It also maps an auth error, and a revision that does not advance, to failure codes. The
 * push test registers and removes a token, then maps a rate limit and a mismatched revision to
 * failure codes.
 */
package com.taltavex.core.network

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountDeviceApisTest {
    @Test
    fun listsAndRevokesDevices() = runBlocking {
        LocalHttpsServer().use { server ->
            val api = AuthenticatedAccountDevicesApi(server.transport(), "alice", 1)
            // The server lists device 2 before device 1; the test expects the snapshot ordered 1,
            // 2.
            server.reply(200, """{"accountId":"alice","currentDeviceId":1,"directoryRevision":"41","devices":[{"deviceId":2,"status":"ACTIVE"},{"deviceId":1,"status":"ACTIVE"}]}""")
            val snapshot = (api.listDevices() as NetworkResult.Success).value
            assertEquals(listOf(1, 2), snapshot.devices.map { it.deviceId })

            server.reply(200, """{"accountId":"alice","deviceId":2,"directoryRevision":"42","status":"REVOKED"}""")
            // The receipt carries the new revision, 42.
            assertEquals(NetworkResult.Success(AccountDeviceRevocationReceipt("alice", 2, "42")), api.revokeDevice(snapshot, 2))
            // The request body carries the snapshot's revision, 41, so a revoke needs a prior
            // listing.
            assertEquals("POST /v1/devices/2/revoke {\"directoryRevision\":\"41\"}", server.requests.last().let { "${it.method} ${it.uri} ${it.text}" })

            server.reply(401, """{"error":"AUTH_REQUIRED"}""")
            // For the 401 reply, the failure code is taken from the error field of the body.
            assertEquals("AUTH_REQUIRED", (api.listDevices() as NetworkResult.Failure).code)
            // A revision that does not move forward is refused.
            server.reply(200, """{"accountId":"alice","deviceId":2,"directoryRevision":"41","status":"REVOKED"}""")
            // The server returns 41 again, which is not after the snapshot's 41, so
            // DEVICE_DIRECTORY_INVALID is expected.
            assertEquals(NetworkResult.Failure("DEVICE_DIRECTORY_INVALID"), api.revokeDevice(snapshot, 2))
        }
    }

    @Test
    fun registersAndRemovesPushTokens() = runBlocking {
        LocalHttpsServer().use { server ->
            val api = AuthenticatedPushEndpointApi(server.transport()) { 1_000L }
            val token = PushRoutingToken.opaque("fcm-token")
            server.reply(200, """{"status":"registered","expiresAtEpochMillis":86401000,"revision":7}""")
            // The reply echoes revision 7, the value passed to register.
            assertEquals(NetworkResult.Success(PushRegistrationReceipt(86_401_000L, 7L)), api.register(token, 7L))

            server.reply(204)
            assertEquals(NetworkResult.Success(Unit), api.remove(token))
            val removal = server.requests.last()
            assertEquals("DELETE /v1/devices/me/push", "${removal.method} ${removal.uri}")
            // The removal body holds exactly two keys, provider and token.
            assertEquals(setOf("provider", "token"), JSONObject(removal.text).keySet())
            assertEquals("fcm-token", JSONObject(removal.text).get("token"))

            server.reply(429, """{"error":"RATE_LIMITED"}""")
            assertEquals("RATE_LIMITED", (api.register(token, 8L) as NetworkResult.Failure).code)
            // The server must echo the revision it stored.
            server.reply(200, """{"status":"registered","expiresAtEpochMillis":86401000,"revision":6}""")
            // The register call asked for revision 8 but the server echoed 6, so
            // PUSH_REGISTRATION_INVALID is expected.
            assertEquals(NetworkResult.Failure("PUSH_REGISTRATION_INVALID"), api.register(token, 8L))
        }
    }
}
