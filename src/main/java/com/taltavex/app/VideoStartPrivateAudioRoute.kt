/*
 * Picks a private audio output before video starts, else the loudspeaker, and returns whether that
 * route was applied.
 */
package com.taltavex.app

internal fun prepareVideoStartAudioRoute(port: VideoStartAudioPort): Boolean {
    // Legacy path: when a private output is connected, speakerphone is turned off instead of
    // choosing a device.
    if (!port.usesCommunicationDevices) {
        return if (port.legacyPrivateOutputConnected()) {
            port.disableLegacySpeakerphone()
        } else {
            port.enableSpeaker()
        }
    }

    val current = port.currentCommunicationDevice()
    val available = port.availableCommunicationDevices()
    // A current device of a specific kind is kept unchanged; the result is true only while it is
    // still listed as available.
    if (current != null && current.kind != VideoStartAudioKind.OTHER) return available.contains(current)

    // Prefer a wired headset or headphones, then a USB headset, else fall back to the speaker.
    val wired = available.firstOrNull {
        it.kind == VideoStartAudioKind.WIRED_HEADSET ||
            it.kind == VideoStartAudioKind.WIRED_HEADPHONES
    }
        ?: available.firstOrNull { it.kind == VideoStartAudioKind.USB_HEADSET }
    // A failed selection is returned as false; enableSpeaker runs only when no wired or USB
    // headset is listed.
    return wired?.let(port::selectCommunicationDevice) ?: port.enableSpeaker()
}
