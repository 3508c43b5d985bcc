/*
 * Declares a synchronous, non-suspending contract that turns one encrypted device envelope into a
 * decryption result.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.EncryptedDeviceEnvelope
import com.taltavex.core.protocol.MessageDecryptionResult

interface SecureEnvelopeDecryptor {
    fun decrypt(envelope: EncryptedDeviceEnvelope): MessageDecryptionResult
}
