/*
 * Derives which local media may run: the microphone needs the user unmuted and no interruption,
 * while playback and video stop only on interruption.
 */
package com.taltavex.core.calls

internal data class CallLocalMediaState(
    val userMuted: Boolean = false,
    val interrupted: Boolean = false,
) {
    val microphoneEnabled: Boolean
        get() = !userMuted && !interrupted
    val playbackEnabled: Boolean
        get() = !interrupted
    val videoEnabled: Boolean
        get() = !interrupted
}
