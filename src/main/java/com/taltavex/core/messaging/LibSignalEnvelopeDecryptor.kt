/*
 * Adapts LibSignalOneToOneProtocol to SecureEnvelopeDecryptor, handing each envelope to its
 * decrypt and returning that result unchanged; only module-internal code can construct it.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.LibSignalOneToOneProtocol
import com.taltavex.core.protocol.MessageDecryptionResult

class LibSignalEnvelopeDecryptor internal constructor(
    private val protocol: LibSignalOneToOneProtocol
) : SecureEnvelopeDecryptor {
    override fun decrypt(envelope: EncryptedDeviceEnvelope): MessageDecryptionResult = protocol.decrypt(envelope)
}
