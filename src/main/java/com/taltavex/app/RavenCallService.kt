package com.taltavex.app

import android.media.AudioDeviceInfo

private const val ACTION_END = "com.taltavex.app.END_LOCAL_CALL"

private const val CHANNEL = "raven_calls"

private const val NOTIFICATION_ID = 4102

private const val EXTRA_TOKEN = "raven.call.platform.token"

// The built-in earpiece is not a video start device, so it falls under OTHER here.
private fun AudioDeviceInfo.asVideoStartDevice(): VideoStartAudioDevice {
    // Any unlisted type, including the built-in speaker, maps to OTHER instead of failing.
    val kind = when (type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> VideoStartAudioKind.WIRED_HEADSET
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> VideoStartAudioKind.WIRED_HEADPHONES
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> VideoStartAudioKind.BLUETOOTH_SCO
        AudioDeviceInfo.TYPE_USB_HEADSET -> VideoStartAudioKind.USB_HEADSET
        AudioDeviceInfo.TYPE_HEARING_AID -> VideoStartAudioKind.HEARING_AID
        AudioDeviceInfo.TYPE_BLE_HEADSET -> VideoStartAudioKind.BLE_HEADSET
        else -> VideoStartAudioKind.OTHER
    }
    return VideoStartAudioDevice(id, kind)
}

/**
 * Unlike the video start mapping, the earpiece gets its own kind here.
 */
private fun AudioDeviceInfo.asCallAudioOutput(): CallAudioOutput {
    val kind = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> CallAudioOutputKind.EARPIECE
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> CallAudioOutputKind.WIRED_HEADSET
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> CallAudioOutputKind.WIRED_HEADPHONES
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> CallAudioOutputKind.BLUETOOTH_SCO
        AudioDeviceInfo.TYPE_USB_HEADSET -> CallAudioOutputKind.USB_HEADSET
        AudioDeviceInfo.TYPE_HEARING_AID -> CallAudioOutputKind.HEARING_AID
        AudioDeviceInfo.TYPE_BLE_HEADSET -> CallAudioOutputKind.BLE_HEADSET
        else -> CallAudioOutputKind.OTHER
    }
    // The device id passes through unchanged, so each output stays tied to its AudioDeviceInfo.
    return CallAudioOutput(id, kind)
}
