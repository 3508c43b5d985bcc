/*
 * Checks a one-to-one session between two in-memory protocol instances: alice sets up a session
 * from bob's pre-key bundle, and each side decrypts the other's message. It also checks that a
 * replayed ciphertext, a ciphertext for another recipient, and a bundle for the wrong device are
 * each refused.
 */
package com.taltavex.core.protocol

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibSignalOneToOneProtocolTest {
    private val aliceAddress = MessagingDeviceAddress(MessagingAccountId("alice"), 1)
    private val bobAddress = MessagingDeviceAddress(MessagingAccountId("bob"), 1)

    @Test
    fun sessionCarriesMessagesBothWaysAndRejectsReplay() {
        val bobBackend = InMemoryProtocolStateBackend()
        // The bundle is generated on bob's backend, so bob's protocol, built on the same backend
        // below, holds the matching private keys.
        val bobBundle = PersistentPreKeyBundleManager(bobBackend).generate(bobAddress.deviceId)
        val alice = createPersistentOneToOneProtocol(InMemoryProtocolStateBackend(), aliceAddress)
        val bob = createPersistentOneToOneProtocol(bobBackend, bobAddress)

        assertEquals(SessionEstablishmentResult.Ready, alice.establishSession(bobAddress, bobBundle))
        val first = alice.encrypt("m-1", bobAddress, "hello bob".encodeToByteArray())
        // Alice's first message, sent before she has heard from bob, carries the pre-key form.
        assertEquals(SignalCiphertextKind.PRE_KEY, first.ciphertextKind)
        assertArrayEquals("hello bob".encodeToByteArray(), (bob.decrypt(first) as MessageDecryptionResult.Plaintext).bytes)
        // Decrypting the same ciphertext a second time is refused as a replay.
        assertEquals(MessageDecryptionResult.ReplayRejected, bob.decrypt(first))
        // Bob recorded the identity alice used, so both sides compute the same digest.
        assertEquals(alice.localSignalIdentitySha256(), bob.remoteSignalIdentitySha256(aliceAddress))

        val reply = bob.encrypt("m-2", aliceAddress, "hi alice".encodeToByteArray())
        // Once bob has received a message, his reply is an ordinary SIGNAL message.
        assertEquals(SignalCiphertextKind.SIGNAL, reply.ciphertextKind)
        assertArrayEquals("hi alice".encodeToByteArray(), (alice.decrypt(reply) as MessageDecryptionResult.Plaintext).bytes)
        // Bob cannot decrypt his own message addressed to alice.
        assertEquals(MessageDecryptionResult.WrongRecipient, bob.decrypt(reply))
    }

    @Test
    fun bundleForAnotherDeviceIsRejected() {
        // The bundle is made for device 2, but it is offered for bob's device 1.
        val bundle = PersistentPreKeyBundleManager(InMemoryProtocolStateBackend()).generate(2)
        val alice = createPersistentOneToOneProtocol(InMemoryProtocolStateBackend(), aliceAddress)
        // The rejection carries the simple name of the exception type.
        assertEquals(SessionEstablishmentResult.Rejected("IllegalArgumentException"), alice.establishSession(bobAddress, bundle))
    }
}
