package com.taltavex.stubs.backend

import com.taltavex.app.BuildConfig
import com.taltavex.core.identity.DeviceEnrollmentChallenge
import com.taltavex.core.identity.DeviceEnrollmentSigningPayload
import com.taltavex.core.identity.EnrollmentChallengeId
import com.taltavex.core.identity.HardwareSecurityLevel
import com.taltavex.core.network.AndroidDeviceClientMetadata
import com.taltavex.core.network.AuthenticatedAccountDevicesApi
import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.AuthenticatedDeviceEnrollmentApi
import com.taltavex.core.network.AuthenticatedIncomingCiphertextApi
import com.taltavex.core.network.AuthenticatedRavenBackendApi
import com.taltavex.core.network.AuthenticatedRavenPreKeyPublisher
import com.taltavex.core.network.BackendEndpoint
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.CancellableHttpsBackendEngine
import com.taltavex.core.network.CiphertextDeliveryRequest
import com.taltavex.core.network.DeviceEnrollmentChallengeRequest
import com.taltavex.core.network.DeviceEnrollmentCompleteRequest
import com.taltavex.core.network.DeviceEnrollmentStatus
import com.taltavex.core.network.DeviceLinkSecret
import com.taltavex.core.network.HttpDeviceLinkSourceApi
import com.taltavex.core.network.HttpDeviceLinkTargetApi
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.PublicEnrollmentApi
import com.taltavex.core.network.PublicRegistrationAttempt
import com.taltavex.core.network.RavenDeviceEnrollmentProtocol
import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.RavenE2eeProtocol
import com.taltavex.core.protocol.SerializedSignalPreKeyBundle
import com.taltavex.core.protocol.SignalCiphertextKind
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The app's core/network clients against the backend stand-in at BuildConfig.RAVEN_BACKEND_URL. */
class BackendStandInFlowTest {
    private val url = BackendEndpoint.https(BuildConfig.RAVEN_BACKEND_URL).baseUrl
    private val run = UUID.randomUUID().toString().take(8)
    private val metadata = AndroidDeviceClientMetadata("1.0", 1, 35, "maker", "model")

    private fun <T> ok(result: NetworkResult<T>): T = when (result) {
        is NetworkResult.Success -> result.value
        is NetworkResult.Failure -> throw AssertionError(result.code)
    }

    private suspend fun register(username: String) = PublicEnrollmentApi(url)
        .register(PublicRegistrationAttempt.restore(url, username, username, ByteArray(32).also(SecureRandom()::nextBytes)))

    private fun transport(session: BackendSessionConfiguration) =
        AuthenticatedBackendTransport(session.endpoint, session.credentialProvider(), CancellableHttpsBackendEngine())

    private fun address(session: BackendSessionConfiguration) = MessagingDeviceAddress(MessagingAccountId(session.accountId), session.deviceId)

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

    @Test
    fun enrolledDeviceKeyIsAttestedAndItsRetryAnsweredAlike() = runBlocking {
        val session = ok(register("erin_$run"))
        val enrollment = AuthenticatedDeviceEnrollmentApi(transport(session), session.deviceId)
        val challenge = ok(enrollment.requestChallenge(DeviceEnrollmentChallengeRequest("challenge-$run", metadata)))
        val request = proof(challenge.challengeId, challenge.nonce, challenge.expiresAtEpochMillis)
        val enrolled = ok(enrollment.completeEnrollment(request))
        assertEquals(DeviceEnrollmentStatus.ACTIVE, enrolled.status)
        assertEquals(enrolled, ok(enrollment.completeEnrollment(request)))
    }

    @Test
    fun linkedDeviceJoinsTheAccountOnceTheSourceApproves() = runBlocking {
        val session = ok(register("finn_$run"))
        val source = HttpDeviceLinkSourceApi(session, transport(session))
        val secret = DeviceLinkSecret.random()
        val revision = ok(AuthenticatedAccountDevicesApi(transport(session), session.accountId, session.deviceId).listDevices()).directoryRevision
        val scope = ok(source.create("link-$run", revision, secret))
        val target = HttpDeviceLinkTargetApi(url)
        val request = proof(scope.linkId, ok(target.challenge(scope, secret)).nonce, scope.expiresAtEpochMillis)
        val proved = ok(target.proof(scope, secret, request))
        assertEquals(NetworkResult.Failure("DEVICE_LINK_APPROVAL_REQUIRED"), target.complete(scope, secret, request))
        ok(source.approve(scope.linkId, "approve-$run", scope.directoryRevision, checkNotNull(proved.targetPublicKeySha256)))
        val linked = ok(target.complete(scope, secret, request))
        val devices = AuthenticatedAccountDevicesApi(transport(linked.session), linked.accountId, linked.targetDeviceId)
        assertEquals(listOf(session.deviceId, linked.targetDeviceId), ok(devices.listDevices()).devices.map { it.deviceId })
    }

    /** A device key whose certificate, issued by the test root, attests [nonce]; and its signature over the challenge. */
    private fun proof(challengeId: String, nonce: ByteArray, expiresAt: Long): DeviceEnrollmentCompleteRequest {
        val alias = "device-${UUID.randomUUID()}"
        val app = der(0x30, der(0x31, der(0x30, der(0x04, BuildConfig.APPLICATION_ID.encodeToByteArray()), der(0x02, byteArrayOf(1)))), der(0x31, der(0x04, appDigest)))
        // version, TEE, keyMint version, TEE, challenge, uniqueId; app id [709]; root of trust [704]: locked, verified boot
        val description = der(0x30, der(0x02, byteArrayOf(4)), der(0x0A, byteArrayOf(1)), der(0x02, byteArrayOf(4)), der(0x0A, byteArrayOf(1)),
            der(0x04, nonce), der(0x04), der(0x30, der(0xBF8545, der(0x04, app))),
            der(0x30, der(0xBF8540, der(0x30, der(0x04, ByteArray(32)), der(0x01, byteArrayOf(-1)), der(0x0A, byteArrayOf(0)), der(0x04, ByteArray(32))))))
        keytool("-genkeypair", "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=$alias", "-signer", "root",
            "-ext", "1.3.6.1.4.1.11129.2.1.17=" + description.joinToString(":") { "%02x".format(it) })
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "keys.p12").inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val chain = keys.getCertificateChain(alias).map { it.encoded }
        val payload = DeviceEnrollmentSigningPayload.create(DeviceEnrollmentChallenge(EnrollmentChallengeId(challengeId), nonce, expiresAt))
        val signature = Signature.getInstance("SHA256withECDSA")
            .run { initSign(keys.getKey(alias, PASSWORD.toCharArray()) as PrivateKey); update(payload); sign() }
        return DeviceEnrollmentCompleteRequest(RavenDeviceEnrollmentProtocol.V1, "enroll-$alias", challengeId,
            keys.getCertificate(alias).publicKey.encoded, signature, chain, metadata, HardwareSecurityLevel.TRUSTED_ENVIRONMENT)
    }

    /**
     * Builds one DER element from a tag and its parts, but unlike DER in general it rejects
     * content of 256 bytes or more and writes any tag above 0xFF as exactly three bytes. For
     * example, 200 content bytes get the length bytes 0x81 0xC8, and 100 bytes get the single byte
     * 0x64.
     */
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val content = parts.fold(ByteArray(0), ByteArray::plus)
        val tagBytes = if (tag > 0xFF) byteArrayOf((tag shr 16).toByte(), (tag shr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())
        require(content.size < 256)
        val length = if (content.size < 128) byteArrayOf(content.size.toByte()) else byteArrayOf(0x81.toByte(), content.size.toByte())
        return tagBytes + length + content
    }

    companion object {
        private const val PASSWORD = "raven-test"
        private val appDigest = MessageDigest.getInstance("SHA-256").digest("test signing certificate".encodeToByteArray())

        @ClassRule
        @JvmField
        val folder = TemporaryFolder()
        private val dir: File get() = folder.root

        /** The stand-in trusts a test attestation root, as the backend trusts Google's, and this test's app signature. */
        @BeforeClass
        @JvmStatic
        fun backend() {
            keytool("-genkeypair", "-alias", "root", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=root", "-ext", "bc:c")
            keytool("-exportcert", "-rfc", "-alias", "root", "-file", "$dir/root.pem")
            System.setProperty("raven.backend.attestationRoots", "$dir/root.pem")
            System.setProperty("raven.backend.appSignatureSha256", appDigest.joinToString("") { "%02x".format(it) })
            BackendStandIn.startOnce()
        }

        private fun keytool(vararg args: String) {
            val process = ProcessBuilder("keytool", *args, "-keystore", "$dir/keys.p12", "-storetype", "PKCS12", "-storepass", PASSWORD)
                .redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { output }
        }
    }
}
