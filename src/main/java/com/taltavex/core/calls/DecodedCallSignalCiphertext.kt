/*
 * Keeps a private copy of a decoded call-signal ciphertext, hands out fresh copies until it is
 * closed, and zero-fills its buffer on close.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.SignalCiphertextKind

class DecodedCallSignalCiphertext(
    val kind: SignalCiphertextKind,
    ciphertext: ByteArray,
) : AutoCloseable {
    private var closed = false
    private val bytes = ciphertext.copyOf()

    fun ciphertextCopy(): ByteArray {
        check(!closed) { "Decoded call signal ciphertext is closed" }
        // Handing out a copy means callers cannot alter the stored bytes, and the zero-fill on
        // close does not touch arrays they already hold.
        return bytes.copyOf()
    }

    override fun close() {
        if (!closed) {
            bytes.fill(0)
            closed = true
        }
    }
}
