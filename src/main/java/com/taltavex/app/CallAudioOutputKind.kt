/*
 * Kinds of device that a CallAudioOutput can report as a call's audio output.
 */
package com.taltavex.app

internal enum class CallAudioOutputKind {
    WIRED_HEADSET,
    WIRED_HEADPHONES,
    USB_HEADSET,
    BLUETOOTH_SCO,
    BLE_HEADSET,
    HEARING_AID,
    EARPIECE,
    OTHER,
}
