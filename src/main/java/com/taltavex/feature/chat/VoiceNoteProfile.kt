package com.taltavex.feature.chat

object VoiceNoteProfile {
    const val MIME = "audio/aac"
    const val SAMPLE_RATE = 16_000
    const val CHANNELS = 1
    const val BIT_RATE = 32_000
    const val MAX_ENCODED_BYTES = 4 * 1024 * 1024
    const val MAX_DURATION_MILLIS = 180_000L

    // Builds the 7-byte ADTS header (AAC LC, 16 kHz, mono) for one frame of the given payload size.
    fun adtsHeader(payloadBytes: Int): ByteArray {
        // The ADTS frame length field is 13 bits: 8,184 + 7 = 8,191 is its maximum.
        require(payloadBytes in 1..8_184)
        // The length includes the 7-byte header: a 100-byte payload gives 107.
        val frame = payloadBytes + 7
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(),
            0x60.toByte(),
            (0x40 or (frame shr 11)).toByte(),
            (frame shr 3).toByte(),
            (((frame and 0x07) shl 5) or 0x1F).toByte(),
            0xFC.toByte(),
        )
    }
}
