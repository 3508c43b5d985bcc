/*
 * A mute callback that forwards the flag to the native media and returns its result.
 */
package com.taltavex.core.calls

internal class PresentationLeaseMicrophoneMute(
    private val controller: ConferenceNativeMedia
) : (Boolean) -> Boolean {
    override fun invoke(muted: Boolean): Boolean = controller.setMicrophoneMuted(muted)
}
