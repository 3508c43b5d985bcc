package com.taltavex.stubs.backend

import com.taltavex.app.BuildConfig
import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.AuthenticatedIncomingCiphertextApi
import com.taltavex.core.network.AuthenticatedRavenBackendApi
import com.taltavex.core.network.AuthenticatedRavenPreKeyPublisher
import com.taltavex.core.network.BackendEndpoint
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.CancellableHttpsBackendEngine
import com.taltavex.core.network.CiphertextDeliveryRequest
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.PublicEnrollmentApi
import com.taltavex.core.network.PublicRegistrationAttempt
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.RavenE2eeProtocol
import com.taltavex.core.protocol.SerializedSignalPreKeyBundle
import com.taltavex.core.protocol.SignalCiphertextKind
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** The app's core/network clients against the backend stand-in at BuildConfig.RAVEN_BACKEND_URL. */
class BackendStandInFlowTest {
    private val url = BackendEndpoint.https(BuildConfig.RAVEN_BACKEND_URL).baseUrl
    private val run = UUID.randomUUID().toString().take(8)

    private fun <T> ok(result: NetworkResult<T>): T = when (result) {
        is NetworkResult.Success -> result.value
        is NetworkResult.Failure -> throw AssertionError(result.code)
    }

    private suspend fun register(username: String) = PublicEnrollmentApi(url)
        .register(PublicRegistrationAttempt.restore(url, username, username, ByteArray(32).also(SecureRandom()::nextBytes)))

    private fun transport(session: BackendSessionConfiguration) =
        AuthenticatedBackendTransport(session.endpoint, session.credentialProvider(), CancellableHttpsBackendEngine())

    private fun address(session: BackendSessionConfiguration) = MessagingDeviceAddress(MessagingAccountId(session.accountId), session.deviceId)

    @Before
    fun backend() {
        BackendStandIn.startOnce()
    }

    @Test
    fun registeredAccountsExchangeAndAcknowledgeACiphertext() = runBlocking {
        val alice = ok(register("alice_$run"))
        val bob = ok(register("bob_$run"))
        val bundle = SerializedSignalPreKeyBundle(7, 1, null, null, 1, byteArrayOf(1), byteArrayOf(2), byteArrayOf(3), 2, byteArrayOf(4), byteArrayOf(5))
        listOf(alice, bob).forEach { ok(AuthenticatedRavenPreKeyPublisher(transport(it)).publish(bundle)) }
        val sender = AuthenticatedRavenBackendApi(transport(alice))
        assertArrayEquals(byteArrayOf(3), ok(sender.fetchPreKeyBundle(bob.accountId, bob.deviceId)).identityKey)

        val sent = EncryptedDeviceEnvelope(RavenE2eeProtocol.V2, "m-$run", address(alice), address(bob), SignalCiphertextKind.PRE_KEY, "secret".encodeToByteArray())
        assertEquals(sent.messageId, ok(sender.submitCiphertext(CiphertextDeliveryRequest.from(sent), "send-$run")).messageId)

        val inbox = AuthenticatedIncomingCiphertextApi(transport(bob), address(bob))
        val received = ok(inbox.fetchPendingCiphertextPage()).messages.single()
        assertEquals(
            listOf(sent.messageId, alice.accountId, bob.accountId, "PRE_KEY", "secret"),
            with(received) { listOf(messageId, senderAccountId, recipientAccountId, ciphertextKind, toEncryptedEnvelope().ciphertext.decodeToString()) },
        )
        assertEquals(received.messageId, ok(inbox.acknowledgeCiphertext(received.serverEnvelopeId, received.messageId)).messageId)
        assertEquals(emptyList<Any>(), ok(inbox.fetchPendingCiphertextPage()).messages)
    }

    @Test
    fun takenUsernameIsRefusedToAnotherAttempt() = runBlocking {
        ok(register("carol_$run"))
        assertEquals(NetworkResult.Failure("USERNAME_TAKEN"), register("carol_$run"))
    }
}
