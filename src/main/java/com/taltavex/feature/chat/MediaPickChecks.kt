package com.taltavex.feature.chat

import com.taltavex.core.messaging.PendingMediaDraftStore
import com.taltavex.core.messaging.SecureAttachment

/** The largest file the draft's current kind takes: a voice draft's cap, otherwise the media cap. */
internal val PendingMediaDraftStore.State.selectedMediaCap: Long
    get() = if (attachment?.isAudio == true) SecureAttachment.MAX_VOICE_BYTES.toLong() else SecureAttachment.MAX_BYTES

/**
 * A picked file is refused when it could not be read, is larger than cap, or would replace a
 * voice draft, which only the voice composer removes.
 */
internal fun shouldBlockAudioPick(bytes: ByteArray?, cap: Long, attachment: SecureAttachment?): Boolean =
    bytes == null || bytes.size > cap || attachment?.isAudio == true
