/*
 * Receives decrypted envelope plaintext inside the caller's open transaction; onCommitted is
 * called after that transaction commits.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.EncryptedDeviceEnvelope

interface IncomingContentControlReceiver {
    fun processInCurrentTransaction(envelope: EncryptedDeviceEnvelope, plaintext: ByteArray): Boolean

    fun onCommitted()
}
