package com.taltavex.core.calls

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The native media one call, or every link of a conference, shares: one factory and audio
 * device, one microphone capture and one camera. Each peer connection registers as a peer whose
 * demand (ConferenceMediaDemands) decides whether the device plays out and records; the
 * microphone mute is shared by every peer.
 */
internal class ConferenceNativeMedia(context: Context) {
    class CameraInput(
        val capturer: VideoCapturer,
        val initiallyFront: Boolean,
        val frontName: String?,
        val rearName: String?,
    )

    /**
     * The camera every capture shares. Its fields are guarded by [lock]; each capture's camera
     * control hears of switches through [controls].
     */
    class SharedVideo(
        val capturer: VideoCapturer,
        val texture: SurfaceTextureHelper,
        val source: VideoSource,
        var front: Boolean,
    ) {
        var switching = false
        var retired = false
        val controls = mutableListOf<CallCameraControl>()
        val demands = mutableSetOf<Capture>()
        lateinit var suspension: CallCameraSuspension
    }

    val lock = Any()
    private val appContext = context.applicationContext
    private val audioDevice: AudioDeviceModule =
        JavaAudioDeviceModule.builder(appContext).createAudioDeviceModule()
    val eglBase: EglBase = EglBase.create()
    val factory: PeerConnectionFactory = PeerConnectionFactory.builder()
        .setAudioDeviceModule(audioDevice)
        .createPeerConnectionFactory()

    /** The user's microphone mute, shared by every call that uses this media. */
    val microphoneMuted = AtomicBoolean(false)

    private val demands = ConferenceMediaDemands()
    private val peers = mutableListOf<Peer>()
    private var groupOwners = 0
    private var audioSource: AudioSource? = null
    private var captures = 0
    private var video: SharedVideo? = null
    private var localVideoVisible = true
    private var closed = false

    fun retainGroupOwner() = synchronized(lock) {
        check(!closed) { "CONFERENCE_MEDIA_RETIRED" }
        groupOwners += 1
    }

    fun releaseGroupOwner() = synchronized(lock) {
        check(groupOwners > 0) { "CONFERENCE_MEDIA_OWNER_RELEASED" }
        groupOwners -= 1
    }

    /**
     * Media borrowed from a conference (clearPeerDevices false) registers only while a group owner
     * holds it. Media of its own first drops the demands of earlier peers.
     */
    fun register(peerConnection: PeerConnection, clearPeerDevices: Boolean): Peer = synchronized(lock) {
        check(!closed) { "CONFERENCE_MEDIA_RETIRED" }
        check(clearPeerDevices || groupOwners > 0) { "CONFERENCE_MEDIA_RETIRED" }
        if (clearPeerDevices) {
            peers.forEach { demands.remove(it) }
            peers.clear()
        }
        val peer = Peer(peerConnection)
        demands.register(peer)
        peers += peer
        applyDevicesLocked()
        peer
    }

    /**
     * Mutes or unmutes the microphone of every active peer. False when any peer could not apply it.
     */
    fun setMicrophoneMuted(muted: Boolean): Boolean {
        val active = synchronized(lock) {
            if (closed) return false
            microphoneMuted.set(muted)
            demands.mute(muted)
            applyDevicesLocked()
            peers.filter { demands.secure(it) }
        }
        var applied = true
        active.forEach { peer -> applied = peer.applyMute() && applied }
        return applied
    }

    fun acquireCapture(): Capture = synchronized(lock) {
        check(!closed) { "CONFERENCE_MEDIA_RETIRED" }
        val source = audioSource ?: factory.createAudioSource(MediaConstraints()).also { audioSource = it }
        captures += 1
        Capture(source)
    }

    fun setLocalVideoVisible(visible: Boolean) {
        val shared = synchronized(lock) {
            localVideoVisible = visible
            video
        }
        shared?.let(::applyCameraDemand)
    }

    fun close() {
        val retired = synchronized(lock) {
            if (closed) return
            closed = true
            peers.forEach { demands.remove(it) }
            peers.clear()
            audioSource?.let { source -> runCatching { source.dispose() } }
            audioSource = null
            video?.let(::retireVideoLocked).also { video = null }
        }
        retired?.let(::disposeVideo)
        runCatching { factory.dispose() }
        runCatching { eglBase.release() }
        runCatching { audioDevice.release() }
    }

    /** Plays out while any peer is active, and records while one is active and not muted. */
    private fun applyDevicesLocked() {
        runCatching {
            audioDevice.setSpeakerMute(!demands.playout())
            audioDevice.setMicrophoneMute(!demands.recording())
        }
    }

    private fun applyCameraDemand(shared: SharedVideo) {
        val demanded = synchronized(lock) {
            if (shared.retired) return
            shared.demands.isNotEmpty() && localVideoVisible
        }
        shared.suspension.pause(!demanded)
    }

    /** Marks the camera retired under the lock; [disposeVideo] then releases it outside. */
    private fun retireVideoLocked(shared: SharedVideo): SharedVideo {
        shared.retired = true
        shared.controls.forEach { it.close() }
        shared.controls.clear()
        shared.demands.clear()
        return shared
    }

    private fun disposeVideo(shared: SharedVideo) {
        runCatching { shared.suspension.close() }
        runCatching { shared.capturer.stopCapture() }
        runCatching { shared.capturer.dispose() }
        runCatching { shared.texture.dispose() }
        runCatching { shared.source.dispose() }
    }

    inner class Peer internal constructor(private val peerConnection: PeerConnection) : AutoCloseable {
        private var audio: AudioTrack? = null
        private var muteHook: ((Boolean) -> Boolean)? = null
        private var failed = false
        private var peerClosed = false

        fun attachAudio(track: AudioTrack) = synchronized(lock) {
            check(!peerClosed) { "CONFERENCE_MEDIA_LINK_RETIRED" }
            audio = track
        }

        /** Playout follows this peer's demand; the device follows every peer's. */
        fun devices(playout: Boolean) = synchronized(lock) {
            if (peerClosed || failed) return@synchronized
            demands.active(this, playout)
            applyDevicesLocked()
        }

        /**
         * Opens or closes this peer's media and gates its tracks through [apply], which gets
         * whether the microphone stays muted. A failed or closed peer never opens again.
         */
        fun activate(enabled: Boolean, apply: (Boolean) -> Boolean): Boolean {
            val muted = synchronized(lock) {
                if (peerClosed || failed) return false
                demands.active(this, enabled)
                applyDevicesLocked()
                muteHook = apply
                !demands.microphone(this)
            }
            return apply(muted)
        }

        internal fun applyMute(): Boolean {
            val (hook, muted) = synchronized(lock) {
                if (peerClosed || failed) return false
                muteHook to !demands.microphone(this)
            }
            return hook?.invoke(muted) ?: true
        }

        /** The peer's media stays closed for good: its demand ends and its microphone is off. */
        fun failClosed() {
            val track = synchronized(lock) {
                failed = true
                muteHook = null
                if (!peerClosed) runCatching { demands.active(this, false) }
                applyDevicesLocked()
                audio
            }
            track?.let { runCatching { it.setEnabled(false) } }
        }

        override fun close() = synchronized(lock) {
            if (peerClosed) return@synchronized
            peerClosed = true
            muteHook = null
            audio = null
            demands.remove(this)
            peers.remove(this)
            applyDevicesLocked()
        }

        override fun toString(): String = "ConferenceNativeMedia.Peer($peerConnection)"
    }

    /**
     * One call's hold on the shared microphone and camera. The last capture to close releases
     * them.
     */
    inner class Capture internal constructor(val audio: AudioSource) : AutoCloseable {
        var cameraControl: CallCameraControl? = null
            private set
        private var shared: SharedVideo? = null
        private var captureClosed = false

        /**
         * Starts the shared camera on the first call (the input is asked for only then) and gives
         * this capture its own camera control.
         */
        fun ensureVideo(input: () -> CameraInput): VideoSource {
            val current = synchronized(lock) {
                check(!closed && !captureClosed) { "CONFERENCE_MEDIA_RETIRED" }
                shared?.let { return it.source }
                video
            } ?: startVideo(input())
            synchronized(lock) {
                check(!current.retired && !captureClosed) { "CONFERENCE_MEDIA_RETIRED" }
                shared = current
                current.demands += this
                cameraControl = CallCameraControl(current.front) { completed ->
                    switchCamera(current, completed)
                }.also { current.controls += it }
            }
            applyCameraDemand(current)
            return current.source
        }

        fun videoCapturer(): VideoCapturer? = synchronized(lock) { shared?.capturer }

        fun texture(): SurfaceTextureHelper? = synchronized(lock) { shared?.texture }

        /**
         * The camera runs while any capture demands it and the local video is visible. True when
         * there is no camera, or the change was queued.
         */
        fun cameraDemand(demanded: Boolean): Boolean {
            val current = synchronized(lock) {
                val current = shared ?: return true
                if (current.retired) return false
                if (demanded) current.demands += this else current.demands -= this
                current
            }
            val running = synchronized(lock) { current.demands.isNotEmpty() && localVideoVisible }
            return current.suspension.pause(!running)
        }

        override fun close() {
            val release = synchronized(lock) {
                if (captureClosed) return
                captureClosed = true
                shared?.let { current ->
                    current.demands -= this
                    cameraControl?.let { current.controls -= it }
                }
                cameraControl?.close()
                captures -= 1
                captures == 0
            }
            if (release) releaseShared() else shared?.let(::applyCameraDemand)
        }

        private fun releaseShared() {
            var reused = false
            val retired = synchronized(lock) {
                reused = captures > 0
                if (reused) return@synchronized null
                audioSource?.let { source -> runCatching { source.dispose() } }
                audioSource = null
                video?.let(::retireVideoLocked).also { video = null }
            }
            if (reused) shared?.let(::applyCameraDemand)
            retired?.let(::disposeVideo)
        }

        private fun startVideo(input: CameraInput): SharedVideo {
            val texture = checkNotNull(SurfaceTextureHelper.create("RavenCameraCapture", eglBase.eglBaseContext)) {
                "Camera texture creation failed"
            }
            val source = factory.createVideoSource(false)
            input.capturer.initialize(texture, appContext, source.capturerObserver)
            input.capturer.startCapture(
                AndroidWebRtcCallController.DEFAULT_VIDEO_WIDTH,
                AndroidWebRtcCallController.DEFAULT_VIDEO_HEIGHT,
                AndroidWebRtcCallController.DEFAULT_VIDEO_FPS,
            )
            val created = SharedVideo(input.capturer, texture, source, input.initiallyFront)
            created.suspension = CallCameraSuspension(
                stop = { input.capturer.stopCapture() },
                start = {
                    input.capturer.startCapture(
                        AndroidWebRtcCallController.DEFAULT_VIDEO_WIDTH,
                        AndroidWebRtcCallController.DEFAULT_VIDEO_HEIGHT,
                        AndroidWebRtcCallController.DEFAULT_VIDEO_FPS,
                    )
                },
                failed = {
                    synchronized(lock) { created.controls.toList() }.forEach { it.captureFailed() }
                },
            )
            synchronized(lock) {
                val raced = video
                if (raced != null) {
                    runCatching { created.suspension.close() }
                    runCatching { input.capturer.dispose() }
                    runCatching { texture.dispose() }
                    runCatching { source.dispose() }
                    return raced
                }
                video = created
            }
            return created
        }
    }

    /**
     * One switch at a time for the shared camera; every control sees it start and end.
     */
    private fun switchCamera(shared: SharedVideo, completed: (Boolean?) -> Unit) {
        val others = synchronized(lock) {
            if (shared.retired || shared.switching) null else {
                shared.switching = true
                shared.controls.toList()
            }
        }
        val camera = shared.capturer as? CameraVideoCapturer
        if (others == null || camera == null) {
            synchronized(lock) { if (others != null) shared.switching = false }
            completed(null)
            return
        }
        others.forEach { it.sharedSwitch(null, true, false) }
        camera.switchCamera(SharedVideoCameraSwitchHandler(this, completed, shared))
    }
}
