/*
 * Whether a call carries audio only or audio and video.
 */
package com.taltavex.core.calls

enum class CallMediaMode {
    AUDIO,
    AUDIO_VIDEO,
}
