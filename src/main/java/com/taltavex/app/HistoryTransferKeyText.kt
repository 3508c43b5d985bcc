/*
 * Converts a transfer key to and from text: a fixed prefix followed by unpadded URL-safe Base64 of
 * the key bytes. Decoding accepts only that exact form and raises one error code for every
 * rejection.
 */
package com.taltavex.app

import com.taltavex.core.messaging.HistoryTransferException
import com.taltavex.core.messaging.HistoryTransferKey
import java.util.Base64

internal object HistoryTransferKeyText {
    private const val PREFIX = "RHK1-"
    /**
     * 43 unpadded characters carry 258 bits, which is 32 bytes plus 2 spare bits.
     */
    private val canonical = Regex("""[A-Za-z0-9_-]{43}""")

    fun encode(key: HistoryTransferKey): String =
        key.useCopy { bytes ->
            PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }

    fun decode(text: String): HistoryTransferKey {
        val token = text.trim()
        if (!token.startsWith(PREFIX)) {
            throw HistoryTransferException("TRANSFER_KEY_INVALID")
        }
        val encoded = token.removePrefix(PREFIX)
        if (!canonical.matches(encoded)) throw HistoryTransferException("TRANSFER_KEY_INVALID")

        val decoded = try { Base64.getUrlDecoder().decode(encoded) }
        catch (e: IllegalArgumentException) { throw HistoryTransferException("TRANSFER_KEY_INVALID") }
        return try {
            // Re-encoding rejects text whose final character sets the spare bits, so each key has
            // exactly one text form.
            if (decoded.size != 32 ||
                Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != encoded) {
                throw HistoryTransferException("TRANSFER_KEY_INVALID")
            }
            HistoryTransferKey.fromBytes(decoded)
        } finally {
            // Zeroes the local buffer whether fromBytes succeeds or throws.
            decoded.fill(0)
        }
    }
}
