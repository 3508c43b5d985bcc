/*
 * Presents one call's local and remote media at a time. open activates media, builds a Lease and
 * lets the lease owner replace any previous lease with it. Each Lease's gate drives the
 * microphone, remote audio, video tracks and camera from one CallLocalMediaState. bindPlatform
 * gives the newest PlatformLease the right to interrupt leases opened under it. Callers reach the
 * current lease through capture(callId), whose Handle goes back through the lease's bound
 * capability on every call, so a replaced or closed lease answers with the fallback passed to
 * withCurrent.
 */
package com.taltavex.core.calls

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.VideoTrack

class CallMediaPresentation(private val eglContext: EglBase.Context) {
    /**
     * Wraps the current platform owner's interrupt and revoke actions. After close, setInterrupted
     * returns false without calling hold, and revoke runs at most once.
     */
    class PlatformLease internal constructor(
        private val hold: (Boolean) -> Boolean,
        private val revoke: () -> Unit
    ) : AutoCloseable {
        private var closed = false

        @Synchronized
        fun setInterrupted(interrupted: Boolean): Boolean = !closed && hold(interrupted)

        @Synchronized
        override fun close() {
            if (!closed) {
                closed = true
                revoke()
            }
        }
    }

    /**
     * Holds one call's tracks, relays, gate and Handle; the platformOwner it keeps is the one
     * current when it was opened.
     */
    private inner class Lease(
        val callId: CallId,
        val microphone: AudioTrack,
        val localVideo: VideoTrack?,
        val remoteVideo: VideoTrack?,
        val camera: CallCameraControl?,
        val remoteAudio: AudioTrack?,
        val setAudioDevices: (Boolean, Boolean) -> Unit,
        val suspendCamera: (Boolean) -> Boolean,
        val platformOwner: Any?,
        initiallyInterrupted: Boolean,
        initiallyMuted: Boolean,
        val userMutePreference: AtomicBoolean,
        val sharedMicrophoneMute: ((Boolean) -> Boolean)?,
        val localVideoVisible: (Boolean) -> Unit
    ) : AutoCloseable {
        val local = VideoRelay()
        val remote = VideoRelay()
        private val capability = leases.bind(this)
        /**
         * With a shared microphone mute, the microphone follows playback and the user preference
         * instead of the gate's microphone state. For example, playbackEnabled true and preference
         * true gives microphoneEnabled false.
         */
        val gate = CallLocalMediaGate(initiallyInterrupted, initiallyMuted) { state ->
            // Tracks which step failed so the failure can be reported through lastGateFailure.
            var stage = "AUDIO_DEVICES"
            try {
            val microphoneEnabled =
                sharedMicrophoneMute?.let { state.playbackEnabled && !userMutePreference.get() }
                    ?: state.microphoneEnabled
            setAudioDevices(microphoneEnabled, state.playbackEnabled)
            stage = "MICROPHONE"
            // setEnabled is only called when a track differs from the target, and a false result
            // is kept while the later steps still run.
            var result = microphone.enabled() == microphoneEnabled || microphone.setEnabled(microphoneEnabled)
            stage = "REMOTE_AUDIO"
            // The setter is on the left of && result, so it still runs after an earlier step
            // failed.
            remoteAudio?.let { result = (it.enabled() == state.playbackEnabled || it.setEnabled(state.playbackEnabled)) && result }
            stage = "LOCAL_VIDEO"
            localVideo?.let {
                result = (it.enabled() == state.videoEnabled || it.setEnabled(state.videoEnabled)) && result
                localVideoVisible(state.videoEnabled)
            }
            stage = "REMOTE_VIDEO"
            remoteVideo?.let { result = (it.enabled() == state.videoEnabled || it.setEnabled(state.videoEnabled)) && result }
            stage = "CAMERA_STATE"
            camera?.setInterrupted(state.interrupted)
            stage = "CAMERA_CAPTURE"
            // The camera-capture result is combined last and becomes the gate callback's return
            // value.
            suspendCamera(state.interrupted) && result
            } catch (failure: Throwable) {
                lastGateFailure = "$stage:${failure.javaClass.simpleName}"
                throw failure
            }
        }
        val handle = Handle(
            setMuted = { muted ->
                capability.withCurrent(false) { lease ->
                    val sharedMute = lease.sharedMicrophoneMute
                    // The shared mute is applied first, and an exception from it counts as a
                    // refusal. The gate is muted only if the shared mute accepts, and the
                    // preference is kept only if the gate accepts.
                    val sharedAccepted = sharedMute == null || runCatching {
                        sharedMute(muted)
                    }.getOrDefault(false)
                    sharedAccepted && run {
                        // The preference is set before the gate is asked and is restored if the
                        // gate refuses, so a refused mute leaves it unchanged.
                        val previous = lease.userMutePreference.getAndSet(muted)
                        lease.gate.mute(muted).also { accepted ->
                            if (!accepted) lease.userMutePreference.set(previous)
                        }
                    }
                }
            },
            getMuted = {
                capability.withCurrent(null) { lease ->
                    lease.sharedMicrophoneMute?.let { lease.userMutePreference.get() } ?: lease.gate.state.userMuted
                }
            },
            createVideo = { context, local ->
                capability.withCurrent(null) { lease -> createLeaseVideoView(context, lease, local) }
            },
            cameraState = camera?.state ?: MutableStateFlow(CallCameraState(false, null)),
            rotateCamera = {
                capability.withCurrent(false) { !it.gate.state.interrupted && it.camera?.switch() == true }
            }
        )

        var closed = false
            private set

        /**
         * Runs inside leases.release, and the closed flag keeps a second close from closing the
         * gate and relays again.
         */
        override fun close() {
            leases.release(this) {
                if (closed) return@release
                closed = true
                gate.close()
                local.close()
                remote.close()
                // Sink removal failures are ignored so close still completes.
                runCatching { localVideo?.removeSink(local) }
                runCatching { remoteVideo?.removeSink(remote) }
            }
        }
    }
    class Handle internal constructor(
        private val setMuted: (Boolean) -> Boolean,
        private val getMuted: () -> Boolean?,
        private val createVideo: (Context, Boolean) -> SecureCallVideoView?,
        val cameraState: StateFlow<CallCameraState>,
        private val rotateCamera: () -> Boolean
    ) {
        fun setMicrophoneMuted(muted: Boolean): Boolean = setMuted(muted)
        fun microphoneMuted(): Boolean? = getMuted()
        fun switchCamera(): Boolean = rotateCamera()
        fun createVideoView(context: Context, local: Boolean): SecureCallVideoView? =
            createVideo(context, local)
    }

    /**
     * Leases are looked up by callId, and their closed flag is passed to the owner.
     */
    private val leases = CallPresentationLeaseOwner<Lease>(Lease::callId, Lease::closed)
    private val platformLock = Any()
    private var platformOwner: Any? = null
    private var platformInterrupted = false
    @Volatile internal var lastGateFailure: String? = null
        private set

    /**
     * Each call makes a new owner, so an earlier PlatformLease gets false from hold and its revoke
     * does nothing. platformInterrupted is reset to false.
     */
    fun bindPlatform(): PlatformLease = synchronized(platformLock) {
        val owner = Any()
        platformOwner = owner
        platformInterrupted = false
        PlatformLease(
            hold = { interrupted ->
                synchronized(platformLock) {
                    if (platformOwner !== owner) false else {
                        platformInterrupted = interrupted
                        leases.withCurrent(true) {
                            // Only a lease opened under this owner is interrupted; any other lease
                            // reports true.
                            if (it.platformOwner === owner) it.gate.interrupt(interrupted) else true
                        }
                    }
                }
            },
            revoke = {
                synchronized(platformLock) {
                    // Revoking marks the platform interrupted and interrupts this owner's lease
                    // before the owner is cleared.
                    if (platformOwner !== owner) return@synchronized
                    platformInterrupted = true
                    leases.withCurrent(true) {
                        if (it.platformOwner === owner) it.gate.interrupt(true) else true
                    }
                    platformOwner = null
                }
            }
        )
    }

    /**
     * Holds platformLock for the whole open, so platformOwner and platformInterrupted cannot
     * change during activation and lease creation.
     */
    internal fun open(
        callId: CallId,
        microphone: AudioTrack,
        localVideo: VideoTrack?,
        remoteVideo: VideoTrack?,
        camera: CallCameraControl? = null,
        remoteAudio: AudioTrack? = null,
        setAudioDevices: (Boolean, Boolean) -> Unit = { _, _ -> },
        suspendCamera: (Boolean) -> Boolean = { true },
        activateMedia: (CallLocalMediaState) -> Boolean = { true },
        userMutePreference: AtomicBoolean? = null,
        sharedMicrophoneMute: ((Boolean) -> Boolean)? = null,
        localVideoVisible: (Boolean) -> Unit = {}
    ): AutoCloseable = synchronized(platformLock) {
        // Reuse the mute preference of the current lease for the same call and platform owner.
        val preference = userMutePreference ?: leases.withCurrent(null) {
            // A lease from another call or another platform owner does not share its preference,
            // so a fresh unmuted AtomicBoolean is used.
            if (it.platformOwner !== platformOwner || it.callId != callId) null
            else it.userMutePreference
        } ?: AtomicBoolean(false)
        leases.replace {
            val userMuted = preference.get()
            val activated = runCatching {
                activateMedia(CallLocalMediaState(userMuted, platformInterrupted))
            }
            // A null or false activation records its cause and then throws. For example,
            // activateMedia returning false records ACTIVATE:NATIVE_FALSE and check throws, while
            // a thrown exception is rethrown by getOrThrow.
            if (activated.getOrNull() != true) {
                lastGateFailure = "ACTIVATE:${activated.exceptionOrNull()?.javaClass?.simpleName ?: "NATIVE_FALSE"}"
                check(activated.getOrThrow()) { "MEDIA_E2EE_MEDIA_GATE_OPEN_FAILED" }
            }
            // A successful activation clears any earlier failure, so a failure recorded later
            // comes from this open.
            lastGateFailure = null
            val created = Lease(
                callId, microphone, localVideo, remoteVideo, camera, remoteAudio,
                setAudioDevices, suspendCamera, platformOwner, platformInterrupted,
                userMuted, preference, sharedMicrophoneMute, localVideoVisible
            )
            try {
                if (!created.gate.initialize()) {
                    // A failure already recorded by the gate callback, such as
                    // MICROPHONE:SomeException, is kept instead of the generic initialize type.
                    if (lastGateFailure == null) {
                        lastGateFailure = "INITIALIZE:${created.gate.failureType}"
                    }
                    error("CALL_LOCAL_MEDIA_GATE_FAILED")
                }
                // Sinks are added only after the gate has initialized, so video does not reach the
                // relays before then.
                localVideo?.addSink(created.local)
                remoteVideo?.addSink(created.remote)
                created
            } catch (failure: Exception) {
                created.close()
                throw failure
            }
        }
    }

    fun capture(callId: CallId): Handle? = leases.capture(callId, Lease::handle)

    fun setMicrophoneMuted(callId: CallId, muted: Boolean): Boolean =
        capture(callId)?.setMicrophoneMuted(muted) == true

    fun microphoneMuted(callId: CallId): Boolean? = capture(callId)?.microphoneMuted()

    /**
     * Without a current lease, the returned view has no relay attached, so it shows no frames from
     * the call.
     */
    fun createVideoView(context: Context, callId: CallId, local: Boolean): SecureCallVideoView =
        capture(callId)?.createVideoView(context, local)
            ?: SecureCallVideoView(context, eglContext, local)

    private fun createLeaseVideoView(
        context: Context,
        lease: Lease,
        local: Boolean
    ): SecureCallVideoView {
        // The local flag picks the relay fed by the local track, otherwise the remote one.
        val relay = if (local) lease.local else lease.remote
        return SecureCallVideoView(context, eglContext, local).also { view ->
            relay.attach(view.renderer)
            // The view removes its renderer from the relay through this callback.
            view.detachSink = { relay.detach(view.renderer) }
        }
    }
}
