/*
 * Adapts AudioManager to VideoStartAudioPort. From Android 12 (S), it lists, reports and selects
 * communication devices, limited to output sinks and compared as VideoStartAudioDevice values. On
 * older releases those calls return empty, null or false, leaving the legacy checks: Bluetooth
 * SCO, wired or USB headsets, and the deprecated speakerphone flag. Turning the speaker on is left
 * to the supplied speaker lambda.
 */
package com.taltavex.app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/** Boundary that prevents the audio policy from reading live Android globals directly. */
internal class AndroidVideoStartAudioPort(
    private val audio: AudioManager,
    private val speaker: () -> Boolean,
) : VideoStartAudioPort {
    override val usesCommunicationDevices: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    override fun currentCommunicationDevice(): VideoStartAudioDevice? = if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    ) {
        audio.communicationDevice?.takeIf(AudioDeviceInfo::isSink)?.asVideoStartDevice()
    } else {
        null
    }

    override fun availableCommunicationDevices(): List<VideoStartAudioDevice> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return emptyList()
        return audio.availableCommunicationDevices
            .filter(AudioDeviceInfo::isSink)
            .map(AudioDeviceInfo::asVideoStartDevice)
    }

    override fun selectCommunicationDevice(device: VideoStartAudioDevice): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        // Matches by converted value, so the AudioDeviceInfo passed to setCommunicationDevice
        // comes from the current list. A device that is no longer listed gives false.
        val selected = audio.availableCommunicationDevices.firstOrNull {
            it.isSink && it.asVideoStartDevice() == device
        } ?: return false
        return audio.setCommunicationDevice(selected)
    }

    override fun legacyPrivateOutputConnected(): Boolean {
        if (audio.isBluetoothScoOn) return true
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }
    }

    /**
     * Success is judged by reading the flag back after setting it.
     */
    override fun disableLegacySpeakerphone(): Boolean {
        @Suppress("DEPRECATION")
        run { audio.isSpeakerphoneOn = false }
        @Suppress("DEPRECATION")
        return !audio.isSpeakerphoneOn
    }

    override fun enableSpeaker(): Boolean = speaker()
}
