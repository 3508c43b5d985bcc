/*
 * Turns a receipt into bytes: a fixed ASCII prefix, then the kind name, the event time and the
 * unpadded URL-safe Base64 message id, joined by colons. decode reverses this and rejects input
 * over 512 bytes, input outside printable ASCII, and malformed input.
 */
package com.taltavex.core.messaging

import java.util.Base64

object ChatReceiptCodec {
    private const val PREFIX = "RAVEN_EPHEMERAL_CONTROL_V1:RECEIPT:"

    fun isReserved(bytes: ByteArray): Boolean =
        bytes.size >= PREFIX.length && PREFIX.indices.all { bytes[it] == PREFIX[it].code.toByte() }

    fun encode(receipt: ChatMessageReceipt): ByteArray {
        require(receipt.messageId.length in 1..256 && receipt.eventAt > 0L)
        return (PREFIX + receipt.kind.name + ":" + receipt.eventAt + ":" +
            Base64.getUrlEncoder().withoutPadding().encodeToString(receipt.messageId.encodeToByteArray()))
            .encodeToByteArray()
    }

    fun decode(bytes: ByteArray): ChatMessageReceipt {
        require(bytes.size <= 512 && isReserved(bytes))
        val text = bytes.decodeToString(throwOnInvalidSequence = true)
        require(text.all { it in '!'..'~' })
        // Kind names, decimal times and Base64 URL text contain no colon, so a valid payload
        // splits into exactly three parts.
        val parts = text.removePrefix(PREFIX).split(':')
        require(parts.size == 3)
        val idBytes = Base64.getUrlDecoder().decode(parts[2])
        // The raw id bytes are zeroed even if UTF-8 decoding throws.
        val id = try {
            idBytes.decodeToString(throwOnInvalidSequence = true)
        } finally {
            idBytes.fill(0)
        }
        require(id.length in 1..256 && id.none(Char::isISOControl))
        return ChatMessageReceipt(
            id,
            ChatReceiptKind.valueOf(parts[0]),
            parts[1].toLong().also { require(it > 0L) }
        )
    }
}
