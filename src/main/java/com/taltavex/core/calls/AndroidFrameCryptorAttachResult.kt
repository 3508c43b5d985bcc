/*
 * Outcome of attaching FrameCryptors: either the attached cryptors and tracks with an optional
 * closeable presentation lease, or a failure code with a retry flag.
 */
package com.taltavex.core.calls

import org.webrtc.FrameCryptor
import org.webrtc.MediaStreamTrack

internal sealed interface AndroidFrameCryptorAttachResult {
    data class Ready(
        val cryptors: List<FrameCryptor>,
        val mediaTracks: List<MediaStreamTrack>,
        val presentationLease: AutoCloseable? = null,
    ) : AndroidFrameCryptorAttachResult
    data class Failed(
        val code: String,
        val retryable: Boolean,
    ) : AndroidFrameCryptorAttachResult
}
