package com.taltavex.app

internal fun privateCallAudioOutput(
    current: CallAudioOutput?,
    available: List<CallAudioOutput>,
): CallAudioOutput? {
    if (current?.let { it.kind.isExternalPrivate() && it in available } == true) return current
    return available.firstOrNull { it.kind == CallAudioOutputKind.WIRED_HEADSET || it.kind == CallAudioOutputKind.WIRED_HEADPHONES }
        ?: available.firstOrNull { it.kind == CallAudioOutputKind.USB_HEADSET }
        ?: available.firstOrNull { it.kind.isExternalPrivate() }
        ?: available.firstOrNull { it.kind == CallAudioOutputKind.EARPIECE }
}

private fun CallAudioOutputKind.isExternalPrivate(): Boolean =
    when (this) {
        CallAudioOutputKind.WIRED_HEADSET,
        CallAudioOutputKind.WIRED_HEADPHONES,
        CallAudioOutputKind.USB_HEADSET,
        CallAudioOutputKind.BLUETOOTH_SCO,
        CallAudioOutputKind.BLE_HEADSET,
        CallAudioOutputKind.HEARING_AID -> true
        else -> false
    }
