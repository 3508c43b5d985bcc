/*
 * Classifies audio outputs; routing treats OTHER as no real choice and picks wired, then USB
 * headsets.
 */
package com.taltavex.app

internal enum class VideoStartAudioKind {
    WIRED_HEADSET,
    WIRED_HEADPHONES,
    USB_HEADSET,
    BLUETOOTH_SCO,
    BLE_HEADSET,
    HEARING_AID,
    OTHER,
}
