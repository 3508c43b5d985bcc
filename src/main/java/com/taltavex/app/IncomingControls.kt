/*
 * Fans incoming decrypted control envelopes out to chat features, conference control and content
 * capabilities within the current transaction, then notifies all three after commit.
 */
package com.taltavex.app

import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.messaging.EphemeralCapabilityCoordinator
import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.protocol.EncryptedDeviceEnvelope

internal class IncomingControls(
    private val chatFeatures: RuntimeChatFeatures,
    private val conferenceControl: ConferenceControlService,
    private val contentCapabilities: EphemeralCapabilityCoordinator,
) : IncomingContentControlReceiver {
    /**
     * Short-circuits: the first receiver returning true claims the envelope, and later receivers
     * are not called.
     */
    override fun processInCurrentTransaction(envelope: EncryptedDeviceEnvelope, plaintext: ByteArray): Boolean =
        chatFeatures.receiver.processInCurrentTransaction(envelope, plaintext) ||
            conferenceControl.processInCurrentTransaction(envelope, plaintext) ||
            contentCapabilities.processInCurrentTransaction(envelope, plaintext)

    /**
     * Each receiver is notified, whether or not it handled anything.
     */
    override fun onCommitted() {
        chatFeatures.receiver.onCommitted()
        conferenceControl.onCommitted()
        contentCapabilities.onCommitted()
    }
}
