/*
 * Checks the content policy and billing APIs against LocalHttpsServer. Each reply is queued before
 * the call it answers, and most carry no-store caching. Each test checks one successful exchange
 * with its request, one error status mapping and one body the client must refuse, either an
 * inconsistent device list or a configuration that claims enforcement while unavailable.
 */
package com.taltavex.core.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContentPolicyAndBillingApisTest {
    /**
     * The JSON headers plus Cache-Control: no-store, which every billing reply in this file
     * carries.
     */
    private val noStore = LocalHttpsServer.JSON + ("Cache-Control" to "no-store")

    @Test
    fun announcesAndReadsContentCapabilities() = runBlocking {
        LocalHttpsServer().use { server ->
            val api = HttpContentPolicyApi(LocalHttpsServer.session, server.transport()) { 1_000L }
            val headers = noStore + ("Raven-Content-Policy" to "1")
            server.reply(200, """{"protocolVersion":"RAVEN_CONTENT_POLICY_V1","accountId":"alice","deviceId":1,"policyVersion":1}""", headers)
            // The announcement echoes the account and device from the reply.
            assertEquals(NetworkResult.Success(ContentCapabilityAnnouncement("alice", 1)), api.announce())
            // The client is expected to PUT only the policy version.
            assertEquals("PUT /v1/content-capabilities {\"policyVersion\":1}", server.requests.single().let { "${it.method} ${it.uri} ${it.text}" })

            server.reply(404, """{"error":"NOT_FOUND"}""")
            // A 404 reply maps to the error field of the body.
            assertEquals("NOT_FOUND", (api.hints("bob") as NetworkResult.Failure).code)
            // A capable device that is not active is refused.
            server.reply(200, """{"protocolVersion":"RAVEN_CONTENT_POLICY_V1","accountId":"bob","directoryRevision":"3","activeDeviceIds":[1],"capableDeviceIds":[1,2]}""", headers)
            // Device 2 is listed as capable but not as active.
            assertEquals(NetworkResult.Failure("MALFORMED_CONTENT_POLICY_RESPONSE"), api.hints("bob"))
        }
    }

    @Test
    fun readsSubscriptionState() = runBlocking {
        LocalHttpsServer().use { server ->
            val api = HttpPlayBillingApi(LocalHttpsServer.session, server.transport(), "com.taltavex.app") { true }
            server.reply(200, """{"active":false,"state":"NONE","autoRenew":false,"testPurchase":false}""", noStore)
            val status = (api.status() as NetworkResult.Success).value
            // Both active and autoRenew are expected to be false, matching the reply.
            assertEquals(listOf(false, false), listOf(status.active, status.autoRenew))
            assertEquals("GET /v1/billing/status", server.requests.single().let { "${it.method} ${it.uri}" })

            server.reply(500, "{}", noStore)
            // A 500 reply is expected to map to BACKEND_UNAVAILABLE.
            assertEquals("BACKEND_UNAVAILABLE", (api.configuration() as NetworkResult.Failure).code)
            // An unavailable configuration may not turn enforcement on.
            server.reply(200, """{"available":false,"enforcementEnabled":true}""", noStore)
            assertEquals(NetworkResult.Failure("BILLING_UNAVAILABLE"), api.configuration())
        }
    }
}
