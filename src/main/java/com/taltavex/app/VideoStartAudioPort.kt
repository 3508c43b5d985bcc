/*
 * Abstracts the audio calls the video-start routing needs: usesCommunicationDevices selects the
 * communication-device path or the legacy speakerphone path, and each action reports success as a
 * Boolean.
 */
package com.taltavex.app

internal interface VideoStartAudioPort {
    val usesCommunicationDevices: Boolean

    fun currentCommunicationDevice(): VideoStartAudioDevice?

    fun availableCommunicationDevices(): List<VideoStartAudioDevice>

    fun selectCommunicationDevice(device: VideoStartAudioDevice): Boolean

    fun disableLegacySpeakerphone(): Boolean

    fun enableSpeaker(): Boolean

    fun legacyPrivateOutputConnected(): Boolean
}
