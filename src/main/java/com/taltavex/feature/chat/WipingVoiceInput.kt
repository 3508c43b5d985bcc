package com.taltavex.feature.chat

import java.io.ByteArrayInputStream

// Wipes the backing array on close and leaves the stream positioned at its end.
class WipingVoiceInput(bytes: ByteArray) : ByteArrayInputStream(bytes) {
    override fun close() {
        buf.fill(0)
        reset()
        // After wiping, reads report end of stream instead of zeros.
        pos = count
        super.close()
    }
}
