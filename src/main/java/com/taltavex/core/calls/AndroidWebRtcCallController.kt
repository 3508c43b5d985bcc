package com.taltavex.core.calls

import org.webrtc.FrameCryptor

/**
 * Disable precedes dispose, each guarded separately, so one failure never blocks the other.
 */
private fun safeDisposeFrameCryptor(cryptor: FrameCryptor) {
    runCatching { cryptor.setEnabled(false) }
    runCatching { cryptor.dispose() }
}
