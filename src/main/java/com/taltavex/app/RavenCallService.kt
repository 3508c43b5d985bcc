/*
 * Hosts one call session as a foreground service. A start intent's token is resolved to a session,
 * then the service posts an ongoing notification with an end action, goes foreground and takes
 * transient voice-communication audio focus. Focus changes go to a CallAudioFocusOwner, whose
 * callbacks request focus, hold media, acquire or release the audio route, interrupt the session
 * and publish interruption state. Route state (audioOwned, routeInitialized, previousSpeaker,
 * desiredSpeaker) is shared by route acquisition and release, setSpeaker and speakerEnabled.
 * Progress tones follow the last call phase. onDestroy releases tones, focus and route before
 * signalling stopped.
 */
package com.taltavex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.taltavex.core.calls.CallPhase

/**
 * Action of the notification's end button; a start with this action interrupts the resolved
 * session and sets nothing up.
 */
private const val ACTION_END = "com.taltavex.app.END_LOCAL_CALL"

private const val CHANNEL = "raven_calls"

private const val NOTIFICATION_ID = 4102

/**
 * Extra key carrying the session token. resolve maps it to a session, and the end intent carries
 * the hosted token under the same key.
 */
internal const val EXTRA_TOKEN = "raven.call.platform.token"

internal class RavenCallService : Service() {
    private lateinit var audio: AudioManager
    /**
     * Speakerphone state captured before any route change. Release restores it only below Android
     * S, and only when the release is not driven by a focus loss.
     */
    private var previousSpeaker = false
    /**
     * Last speaker choice that was applied successfully; it is reapplied whenever the route is
     * acquired after the first time.
     */
    private var desiredSpeaker = false
    /**
     * Set as route acquisition begins and cleared by releaseAudioRoute. It gates setSpeaker,
     * speakerEnabled and tone playback.
     */
    private var audioOwned = false
    /**
     * False until the first successful route. It decides between the video start preparation and
     * reapplying desiredSpeaker.
     */
    private var routeInitialized = false
    private var audioFocusOwner: CallAudioFocusOwner? = null
    private var focus: AudioFocusRequest? = null
    private var session: RavenCallPlatformSession? = null
    /**
     * True only while the focus-loss callback runs lose, so a release triggered from there leaves
     * the pre-S speakerphone flag alone.
     */
    private var releasingForInterruption = false
    /**
     * Kept so tones can be reconciled again when interruption state changes or the route is
     * released.
     */
    private var lastPhase = CallPhase.IDLE
    /**
     * Tone port over a ToneGenerator on the voice-call stream: RINGBACK plays the supervisory
     * ringtone, and every other progress tone plays the dial tone.
     */
    private val progressTones = CallProgressTones {
        object : CallProgressTonePort {
            private val tone =
                ToneGenerator(AudioManager.STREAM_VOICE_CALL, 65)
            override fun start(progress: CallProgressTone) = tone.startTone(
                if (progress == CallProgressTone.RINGBACK) {
                    ToneGenerator.TONE_SUP_RINGTONE
                } else {
                    ToneGenerator.TONE_SUP_DIAL
                }
            )

            override fun stop() = tone.stopTone()

            override fun close() = tone.release()
        }
    }

    /**
     * Returns null, so the service cannot be bound and works only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        val token = intent?.getStringExtra(EXTRA_TOKEN)
        // An unresolved token only stops this start id when no session is hosted yet, so a stale
        // intent cannot end a running call.
        val requested = RavenCallPlatformSession.resolve(token) ?: run {
            session ?: stopSelf(startId)
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_END) {
            requested.onInterrupted()
            return START_NOT_STICKY
        }
        // One session per service instance: while a session is hosted, further start requests
        // (repeats of the same token included) change nothing.
        if (session != null) return START_NOT_STICKY
        // Assigned before setup so the focus listener's identity check passes for this session.
        // onDestroy clears the service back-reference.
        session = requested
        requested.service = this
        try {
            val language = RavenUiLanguage.read(this)
            // Recreating an existing channel is allowed, and it refreshes the channel name in the
            // current UI language.
            val channel = NotificationChannel(
                CHANNEL,
                RavenUiText.CALL_CHANNEL.text(language),
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
            val open = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT
            )
            val callToken = requested.token
            // The data URI holds the token, so end intents for different calls do not match each
            // other as PendingIntents, even with the same request code 0 and UPDATE_CURRENT.
            val end = PendingIntent.getService(
                this,
                0,
                Intent(this, RavenCallService::class.java)
                    .setAction(ACTION_END)
                    .setData(Uri.parse("raven-call:$callToken"))
                    .putExtra(EXTRA_TOKEN, callToken),
                PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.raven_app_icon)
                .setContentTitle(
                    (
                        if (requested.video) {
                            RavenUiText.ONGOING_VIDEO_NOTIFICATION
                        } else {
                            RavenUiText.ONGOING_AUDIO_NOTIFICATION
                        }
                    ).text(language)
                )
                .setContentText(RavenUiText.CALL_IN_PROGRESS.text(language))
                .setContentIntent(open)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(
                    Notification.Action.Builder(
                        null,
                        RavenUiText.END_CALL.text(language),
                        end
                    ).build()
                )
                .build()
            // From Android R the foreground type is explicit: microphone always, plus camera for
            // video, e.g. CAMERA or MICROPHONE for a video call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val type = (
                    if (requested.video) {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    } else {
                        0
                    }
                ) or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                startForeground(NOTIFICATION_ID, notification, type)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            // Assigned only here, so teardown checks isInitialized in case setup failed before
            // this point.
            audio = getSystemService(AudioManager::class.java)
            previousSpeaker = audio.isSpeakerphoneOn
            // Requests transient focus with voice attributes. Delayed gain is accepted, and with
            // willPauseWhenDucked the system reports a duck as a loss callback instead of lowering
            // the volume itself.
            val currentFocus = AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(
                    { change ->
                        if (requested.closed || session !== requested) {
                            // Ignores callbacks once this session is closed or no longer hosted.
                            // The callbacks run on the main looper given below.
                            return@setOnAudioFocusChangeListener
                        }
                        if (change == AudioManager.AUDIOFOCUS_GAIN) {
                            audioFocusOwner?.gain()
                        } else if (change < 0) {
                            releasingForInterruption = true
                            try {
                                audioFocusOwner?.lose(
                                    change == AudioManager.AUDIOFOCUS_LOSS
                                )
                            } finally {
                                // Reset in finally so a throwing lose cannot leave later releases
                                // skipping the speaker restore.
                                releasingForInterruption = false
                            }
                        }
                    },
                    Handler(Looper.getMainLooper())
                )
                .build()
            focus = currentFocus
            // Positional callbacks: the focus request maps GRANTED, DELAYED or anything else to
            // its result, followed by media hold, route acquire, route release, interrupt while
            // open, and interruption publishing.
            audioFocusOwner = CallAudioFocusOwner(
                {
                    when (
                        audio.requestAudioFocus(currentFocus)
                    ) {
                        AudioManager.AUDIOFOCUS_REQUEST_GRANTED ->
                            CallAudioFocusResult.GRANTED
                        AudioManager.AUDIOFOCUS_REQUEST_DELAYED ->
                            CallAudioFocusResult.DELAYED
                        else -> CallAudioFocusResult.FAILED
                    }
                },
                { enabled -> requested.holdMedia(enabled) },
                { acquireAudioRoute(requested.video) },
                ::releaseAudioRoute,
                { if (!requested.closed) requested.onInterrupted() },
                {
                    requested.audioInterruption.value = it
                    // Reconciles tones with the stored phase because the interruption change may
                    // stop or allow them.
                    updateProgress(lastPhase)
                }
            )
            // The first request must be granted at once; a delayed or failed request throws, and
            // setup falls through to the catch below.
            check(audio.requestAudioFocus(currentFocus)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            check(audioFocusOwner?.gain() == true) {
                "CALL_AUDIO_ROUTE_UNAVAILABLE"
            }
            // Completed true only after focus was granted and the owner's gain succeeded.
            requested.ready.complete(true)
        } catch (e: Exception) {
            // Any setup exception marks the session not ready, interrupts it and stops the
            // service. onDestroy then cleans up whatever was created.
            requested.ready.complete(false)
            requested.onInterrupted()
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Fails when no session is hosted or it is closed. The first video acquisition runs the video
     * start preparation, which may turn the speaker on. Later acquisitions reapply desiredSpeaker,
     * and a first audio acquisition keeps the default device. On success desiredSpeaker records
     * the actual state. Example: a video call starts on speaker, loses focus, regains it, and
     * setSpeaker(true) runs again. Any exception yields false.
     */
    private fun acquireAudioRoute(video: Boolean): Boolean = runCatching {
        if (session?.closed != false) return@runCatching false
        audioOwned = true
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        val route = if (!routeInitialized && video) {
            prepareVideoStartAudioRoute(
                AndroidVideoStartAudioPort(audio) { setSpeaker(true) }
            )
        } else if (routeInitialized) {
            setSpeaker(desiredSpeaker)
        } else {
            true
        }
        if (route) {
            desiredSpeaker = speakerEnabled
            routeInitialized = true
        }
        route
    }.getOrDefault(false)

    private fun releaseAudioRoute() {
        // Repeated calls after the first do nothing because audioOwned is cleared at once.
        if (!::audio.isInitialized || !audioOwned) return
        audioOwned = false
        // Stops tones before the route changes, while lastPhase stays stored.
        progressTones.reconcile(lastPhase, false)
        // Each step has its own runCatching, so one failing call does not skip the mode reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { audio.clearCommunicationDevice() }
        } else if (!releasingForInterruption) {
            runCatching { audio.isSpeakerphoneOn = previousSpeaker }
        }
        runCatching { audio.mode = AudioManager.MODE_NORMAL }
    }

    internal fun updateProgress(phase: CallPhase) {
        // The phase is recorded even while tones are disallowed, so a later reconcile uses it.
        lastPhase = phase
        progressTones.reconcile(phase, audioOwned && session?.closed == false)
    }

    internal fun resumeAudio(): Boolean {
        // Short-circuits: the owner's resume is attempted only on the main thread with an open
        // session.
        return Looper.myLooper() == Looper.getMainLooper() &&
            session?.closed == false &&
            audioFocusOwner?.resume() == true
    }

    internal val speakerEnabled: Boolean
        get() = audioOwned && if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ) {
            audio.communicationDevice?.type ==
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        } else {
            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn
        }

    internal fun setSpeaker(enabled: Boolean): Boolean {
        // Refuses when audio is not owned or the session is missing or closed. Failures and
        // exceptions return false and leave desiredSpeaker unchanged.
        if (!audioOwned || session?.closed != false) return false
        val apply = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (enabled) {
                    // Picks the first built-in speaker among the communication devices; with none
                    // available the result is false.
                    val speaker = audio.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    speaker?.let(audio::setCommunicationDevice) ?: false
                } else {
                    // Move off the speaker to a private output chosen from the available sinks
                    val current =
                        audio.communicationDevice
                            ?.takeIf(AudioDeviceInfo::isSink)
                            ?.asCallAudioOutput()
                    // The chosen output is matched back to a sink device by equality of converted
                    // outputs, and no match gives false.
                    val private = privateCallAudioOutput(
                        current,
                        audio.availableCommunicationDevices
                            .filter(AudioDeviceInfo::isSink)
                            .map { it.asCallAudioOutput() }
                    )
                    val device = private?.let { output ->
                        audio.availableCommunicationDevices.firstOrNull {
                            it.isSink && it.asCallAudioOutput() == output
                        }
                    }
                    device?.let(audio::setCommunicationDevice) ?: false
                }
            } else {
                // Before S the flag is set and then read back to confirm it took effect.
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = enabled
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn == enabled
            }
        }.getOrDefault(false)
        if (apply) desiredSpeaker = enabled
        return apply
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val current = session
        // Removing the app task interrupts a still-open session.
        if (current != null && !current.closed) current.onInterrupted()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Tones close first, before the route and focus they depend on go away.
        progressTones.close()
        val current = session
        current?.ready?.complete(false)
        audioFocusOwner?.close()
        audioFocusOwner = null
        if (::audio.isInitialized) {
            releaseAudioRoute()
            focus?.let { request -> runCatching { audio.abandonAudioFocusRequest(request) } }
        }
        audioOwned = false
        // Removes the ongoing notification along with foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // The back-reference is cleared before stopped completes, so waiters see a detached
        // session.
        current?.service = null
        current?.stopped?.complete(Unit)
        // Interrupts a session that is still open, for example when the system destroyed the
        // service.
        if (current != null && !current.closed) current.onInterrupted()
        super.onDestroy()
    }
}

// The built-in earpiece is not a video start device, so it falls under OTHER here.
internal fun AudioDeviceInfo.asVideoStartDevice(): VideoStartAudioDevice {
    // Types not listed, the built-in speaker among them, map to OTHER.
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

private fun AudioDeviceInfo.asCallAudioOutput(): CallAudioOutput {
    // Unlike the video start mapping, the built-in earpiece has its own kind here, so
    // privateCallAudioOutput can choose it.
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
    return CallAudioOutput(id, kind)
}
