/*
 * Drives one WebRTC peer connection at a time for a call: it creates the session, exchanges
 * offers, answers and ICE candidates, attaches AES-GCM frame cryptors to every active transceiver,
 * and opens the tracks only through the presentation's activateMedia callback. Every public
 * operation runs its whole body under one mutex, so the single session, the disposed flag and the
 * generation counter are changed by one caller at a time. Native media is either borrowed from a
 * conference share or owned outright, and shutdown closes that owner. Failures while creating an
 * offer, applying a remote offer or creating an answer dispose the session so the next call starts
 * clean, and cancellation is rethrown after the same cleanup.
 */
package com.taltavex.core.calls

import android.content.Context
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AddIceObserver
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.FrameCryptor
import org.webrtc.FrameCryptorAlgorithm
import org.webrtc.FrameCryptorFactory
import org.webrtc.FrameCryptorKeyProvider
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The constructor initializes the process-wide WebRTC factory before any native media is created.
 * The sinks default to objects that drop local ICE candidates and transport events. A non-null
 * sharedMedia makes this controller borrow existing conference media instead of owning new media.
 */
class AndroidWebRtcCallController(
    context: Context,
    private val localIceSink: WebRtcLocalIceCandidateSink = LocalIceCandidateNoOpSink,
    private val transportEventSink: WebRtcCallTransportEventSink =
        CallTransportEventNoOpSink,
    private val sharedMedia: ConferenceMediaShare? = null,
) : CallWebRtcController {
    /**
     * The application context is kept so that the controller and its camera enumerator are not
     * tied to a shorter-lived context passed in.
     */
    private val appContext = context.applicationContext

    /**
     * This block runs before nativeOwner below because Kotlin runs initializers in declaration
     * order, so PeerConnectionFactory is initialized before any native media is built.
     */
    init {
        ensureInitialized(appContext)
    }

    /**
     * Borrows a lease from the conference share when one was passed, and otherwise creates and
     * acquires a fresh owner; shutdown closes this lease either way.
     */
    private val nativeOwner = sharedMedia?.borrow() ?: newNativeOwner(appContext)
    private val nativeMedia = nativeOwner.value()
    /**
     * Guards session, disposed, the generation counter and the camera fields. Every public
     * operation holds it for its whole body, so the negotiation steps of different callers never
     * interleave.
     */
    private val mutex = Mutex()
    /**
     * Set only by shutdown. Once it is true, sessionFor returns null and the create paths return
     * WEBRTC_DISPOSED.
     */
    private var disposed = false
    /**
     * Holds the last generation handed out: the first session gets 1, and the counter never
     * resets.
     */
    private var transportSessionGenerationCounter = 0L

    private val eglBase = nativeMedia.eglBase

    private val factory = nativeMedia.factory

    /**
     * Built on first use from the shared EGL context and reused for every call on this controller.
     */
    internal val mediaPresentation by lazy { CallMediaPresentation(eglBase.eglBaseContext) }

    /**
     * This factory is internal and can be replaced. ensureLocalMedia calls it only while building
     * video input, and a null result makes local media setup fail.
     */
    internal var cameraCapturerFactory: () -> VideoCapturer? = { createCameraCapturer() }

    /**
     * Set by createCameraCapturer and read when the camera input is built; it starts as front.
     */
    private var selectedCameraFront: Boolean = true

    /**
     * Front and rear device names from the last createCameraCapturer call. ensureLocalMedia clears
     * them before each capturer request so that names from an earlier request are not reused.
     */
    private var frontCameraName: String? = null

    private var rearCameraName: String? = null

    /**
     * Holds the only live call. While it is set, both create paths fail with
     * WEBRTC_CALL_ALREADY_EXISTS.
     */
    private var session: CallSession? = null
    /**
     * When set, this observer is installed on each video receiver cryptor during attachment; audio
     * cryptors never get it.
     */
    internal var videoDecryptorObserverForTest: FrameCryptor.Observer? = null

    /**
     * Hands out a new fork of the native owner for conference use. It does so only while the named
     * call has a presentation lease and the presentation can capture that call; otherwise it
     * returns null.
     */
    suspend fun captureConferenceMedia(
        callId: CallId,
    ): ConferenceMediaShare? = mutex.withLock {
        val current = sessionFor(callId) ?: return@withLock null
        // presentationLease is set only after frame cryptor attachment succeeds, so a session
        // without it has no presentation to share.
        if (current.presentationLease == null ||
            mediaPresentation.capture(callId) == null
        ) return@withLock null
        ConferenceMediaShare(nativeOwner.fork())
    }

    /**
     * Creates the caller-side session, adds local media, and produces an offer that is already set
     * as the local description, returning its SDP text. The disposed and existing-call checks
     * return false as the second Failed value, while native failures return true.
     */
    override suspend fun createOutgoingOffer(
        callId: CallId,
        mediaMode: CallMediaMode,
        turnCredentialLease: TurnCredentialLease,
    ): WebRtcOutgoingOfferResult {
        mutex.withLock {
            if (disposed) return WebRtcOutgoingOfferResult.Failed(
                "WEBRTC_DISPOSED",
                false,
            )
            if (session != null) return WebRtcOutgoingOfferResult.Failed(
                "WEBRTC_CALL_ALREADY_EXISTS",
                false,
            )
            // A creation failure leaves session null, so there is nothing to dispose on this path.
            val created = try {
                createSession(callId, mediaMode, turnCredentialLease)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return WebRtcOutgoingOfferResult.Failed(
                    "WEBRTC_SESSION_CREATE_FAILED",
                    true,
                )
            }
            // The session is stored before media setup so that disposeCurrentSession can tear down
            // a partly built session.
            session = created
            return try {
                // Local tracks are added before createOffer so that the offer describes them.
                ensureLocalMedia(created)
                val offer = createDescription(created.peerConnection, offer = true)
                setLocalDescription(created.peerConnection, offer)
                WebRtcOutgoingOfferResult.Ready(offer.description)
            } catch (error: CancellationException) {
                // Disposes the half-negotiated session before propagating cancellation, so the
                // controller can accept a new call.
                disposeCurrentSession()
                throw error
            } catch (_: Exception) {
                disposeCurrentSession()
                WebRtcOutgoingOfferResult.Failed("WEBRTC_CREATE_OFFER_FAILED", true)
            }
        }
    }

    /**
     * Creates the callee-side session and applies the remote SDP as an offer without adding local
     * media. createIncomingAnswer later adds the media and produces the answer, so for one call id
     * these two methods run in that order.
     */
    override suspend fun applyRemoteOffer(
        callId: CallId,
        mediaMode: CallMediaMode,
        sessionDescription: String,
        turnCredentialLease: TurnCredentialLease,
    ): IncomingWebRtcOfferResult {
        mutex.withLock {
            if (disposed) return IncomingWebRtcOfferResult.Failed(
                "WEBRTC_DISPOSED",
                false,
            )
            if (session != null) return IncomingWebRtcOfferResult.Failed(
                "WEBRTC_CALL_ALREADY_EXISTS",
                false,
            )
            val created = try {
                createSession(callId, mediaMode, turnCredentialLease)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return IncomingWebRtcOfferResult.Failed(
                    "WEBRTC_SESSION_CREATE_FAILED",
                    true,
                )
            }
            // As in createOutgoingOffer, the session is stored first so that a failed remote
            // description disposes all of it.
            session = created
            return try {
                setRemoteDescription(
                    created.peerConnection,
                    SessionDescription(SessionDescription.Type.OFFER, sessionDescription),
                )
                IncomingWebRtcOfferResult.Applied
            } catch (error: CancellationException) {
                disposeCurrentSession()
                throw error
            } catch (_: Exception) {
                disposeCurrentSession()
                IncomingWebRtcOfferResult.Failed("WEBRTC_REMOTE_OFFER_FAILED", true)
            }
        }
    }

    /**
     * Answers the offer applied by applyRemoteOffer. ensureLocalMedia skips whatever is already
     * attached, and any failure disposes the session.
     */
    override suspend fun createIncomingAnswer(callId: CallId): WebRtcIncomingAnswerResult {
        mutex.withLock {
            val current = sessionFor(callId)
                ?: return WebRtcIncomingAnswerResult.Failed("WEBRTC_CALL_NOT_FOUND", false)
            return try {
                ensureLocalMedia(current)
                val answer = createDescription(current.peerConnection, offer = false)
                setLocalDescription(current.peerConnection, answer)
                WebRtcIncomingAnswerResult.Ready(answer.description)
            } catch (error: CancellationException) {
                disposeCurrentSession()
                throw error
            } catch (_: Exception) {
                disposeCurrentSession()
                WebRtcIncomingAnswerResult.Failed("WEBRTC_CREATE_ANSWER_FAILED", true)
            }
        }
    }

    /**
     * Applies the callee's SDP to a session that sent an offer. Unlike the offer and answer paths,
     * a failure here leaves the session open.
     */
    override suspend fun applyRemoteAnswer(
        callId: CallId,
        sessionDescription: String,
    ): WebRtcRemoteAnswerResult {
        mutex.withLock {
            val current = sessionFor(callId)
                ?: return WebRtcRemoteAnswerResult.Failed("WEBRTC_CALL_NOT_FOUND", false)
            return try {
                setRemoteDescription(
                    current.peerConnection,
                    SessionDescription(SessionDescription.Type.ANSWER, sessionDescription),
                )
                WebRtcRemoteAnswerResult.Applied
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                WebRtcRemoteAnswerResult.Failed("WEBRTC_REMOTE_ANSWER_FAILED", true)
            }
        }
    }

    /**
     * Converts the signalled candidate into a native IceCandidate and waits for the add callback.
     * A failure leaves the session open and is reported as WEBRTC_REMOTE_ICE_FAILED.
     */
    override suspend fun addRemoteIceCandidate(
        callId: CallId,
        candidate: CallSignalBody.IceCandidate,
    ): WebRtcRemoteIceResult {
        mutex.withLock {
            val current = sessionFor(callId)
                ?: return WebRtcRemoteIceResult.Failed("WEBRTC_CALL_NOT_FOUND", false)
            return try {
                addIceCandidate(
                    current.peerConnection,
                    IceCandidate(
                        candidate.sdpMid,
                        candidate.sdpMLineIndex,
                        candidate.candidate,
                    ),
                )
                WebRtcRemoteIceResult.Applied
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                WebRtcRemoteIceResult.Failed("WEBRTC_REMOTE_ICE_FAILED", true)
            }
        }
    }

    /**
     * Attaches a sender and a receiver frame cryptor to every active transceiver, enables them all
     * with FRAMECRYPTOR_KEY_INDEX, and only then opens the presentation, whose activateMedia
     * callback is the only place here that turns tracks on. Any failure calls failClosed on the
     * shared peer, disables the tracks again and disposes the cryptors made so far.
     */
    internal suspend fun createAndEnableFrameCryptors(
        callId: CallId,
        provider: FrameCryptorKeyProvider,
        participantId: String,
    ): AndroidFrameCryptorAttachResult {
        mutex.withLock {
            val current = sessionFor(callId)
                ?: return AndroidFrameCryptorAttachResult.Failed(
                    "MEDIA_E2EE_WEBRTC_CALL_NOT_FOUND",
                    false,
                )
            // Participant ids must be 1 to 64 characters and not all whitespace; for example, a
            // 65-character id fails before any native call.
            if (participantId.isBlank() || participantId.length > 64) {
                return AndroidFrameCryptorAttachResult.Failed(
                    "MEDIA_E2EE_PARTICIPANT_ID_INVALID",
                    false,
                )
            }
            // Reading the transceiver list can throw from native code. That is reported as an
            // unavailable topology rather than propagated.
            val transceivers = try {
                current.peerConnection.transceivers
            } catch (_: Exception) {
                return AndroidFrameCryptorAttachResult.Failed(
                    "MEDIA_E2EE_RTP_TOPOLOGY_UNAVAILABLE",
                    false,
                )
            }
            // Only transceivers that are not stopped and whose negotiated direction is neither
            // inactive nor stopped take part.
            val active = transceivers.filter { transceiver ->
                !transceiver.isStopped &&
                    transceiver.currentDirection !=
                        RtpTransceiver.RtpTransceiverDirection.INACTIVE &&
                    transceiver.currentDirection !=
                        RtpTransceiver.RtpTransceiverDirection.STOPPED
            }
            // The expected media kinds come from the call's mode, with one transceiver per kind.
            val expectedKinds = when (current.mediaMode) {
                CallMediaMode.AUDIO -> listOf(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                )

                CallMediaMode.AUDIO_VIDEO -> listOf(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                )
            }
            // Both lists are sorted the same way, so transceiver order does not matter. For
            // AUDIO_VIDEO, active kinds [VIDEO, AUDIO] and the expected [AUDIO, VIDEO] sort to the
            // same list and pass. An AUDIO call with an extra active video transceiver compares
            // two kinds against one and fails.
            val actualKinds = active.map { it.mediaType }.sorted()
            // Every active transceiver must also be negotiated as SEND_RECV, since each one gets
            // both a sender and a receiver cryptor.
            if (actualKinds != expectedKinds.sorted() ||
                active.any {
                    it.currentDirection != RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                }
            ) {
                // Even on rejection, the active tracks are disabled before the failure is
                // returned.
                gateTransceiverTracks(active, enabled = false)
                return AndroidFrameCryptorAttachResult.Failed(
                    "MEDIA_E2EE_RTP_TOPOLOGY_INVALID",
                    false,
                )
            }
            // Keep every track closed until the cryptors are attached and enabled.
            gateTransceiverTracks(active, enabled = false)

            // Cryptors are collected in creation order so that a failure can dispose them newest
            // first.
            val cryptors = mutableListOf<FrameCryptor>()
            val tracks = mutableListOf<MediaStreamTrack>()
            // These are filled by the loop below. microphone and remoteAudio are required later,
            // while the video pair stays null for audio-only calls.
            var microphone: AudioTrack? = null
            var remoteAudio: AudioTrack? = null
            var localVideo: VideoTrack? = null
            var remoteVideo: VideoTrack? = null
            return try {
                active.forEach { transceiver ->
                    val sender = transceiver.sender
                    val receiver = transceiver.receiver
                    // Both ends must carry a track of the same kind. A missing track or a kind
                    // mismatch aborts with its own error code.
                    val senderTrack = sender.track()
                        ?: throw FrameCryptorAttachException(
                            "MEDIA_E2EE_RTP_SENDER_TRACK_MISSING",
                        )
                    val receiverTrack = receiver.track()
                        ?: throw FrameCryptorAttachException(
                            "MEDIA_E2EE_RTP_RECEIVER_TRACK_MISSING",
                        )
                    if (senderTrack.kind() != receiverTrack.kind()) {
                        throw FrameCryptorAttachException(
                            "MEDIA_E2EE_RTP_TRACK_KIND_MISMATCH",
                        )
                    }
                    tracks += senderTrack
                    tracks += receiverTrack
                    when (senderTrack) {
                        is AudioTrack -> {
                            microphone = senderTrack
                            remoteAudio = receiverTrack as? AudioTrack
                                ?: throw FrameCryptorAttachException(
                                    "MEDIA_E2EE_AUDIO_RECEIVER_MISSING",
                                )
                        }

                        is VideoTrack -> {
                            localVideo = senderTrack
                            remoteVideo = receiverTrack as? VideoTrack
                                ?: throw FrameCryptorAttachException(
                                    "MEDIA_E2EE_VIDEO_RECEIVER_MISSING",
                                )
                        }
                    }
                    // Each cryptor uses AES-GCM, the participant id and the given key provider.
                    // The sender cryptor is recorded before the receiver cryptor is created, so it
                    // is still disposed if the receiver step fails.
                    val senderCryptor = FrameCryptorFactory.createFrameCryptorForRtpSender(
                        factory,
                        sender,
                        participantId,
                        FrameCryptorAlgorithm.AES_GCM,
                        provider,
                    ) ?: throw FrameCryptorAttachException(
                        "MEDIA_E2EE_SENDER_CRYPTOR_CREATE_FAILED",
                    )
                    cryptors += senderCryptor
                    val receiverCryptor =
                        FrameCryptorFactory.createFrameCryptorForRtpReceiver(
                            factory,
                            receiver,
                            participantId,
                            FrameCryptorAlgorithm.AES_GCM,
                            provider,
                        ) ?: throw FrameCryptorAttachException(
                            "MEDIA_E2EE_RECEIVER_CRYPTOR_CREATE_FAILED",
                        )
                    cryptors += receiverCryptor
                    // Only the video receiver cryptor gets the optional observer.
                    if (senderTrack is VideoTrack) {
                        videoDecryptorObserverForTest?.let {
                            receiverCryptor.setObserver(it)
                        }
                    }
                }
                // The key index and enabling are applied only after every cryptor exists. A
                // cryptor that still reports disabled after setEnabled(true) aborts the whole
                // attachment.
                for (cryptor in cryptors) {
                    cryptor.setKeyIndex(FRAMECRYPTOR_KEY_INDEX)
                    cryptor.setEnabled(true)
                    if (!cryptor.isEnabled) {
                        throw FrameCryptorAttachException(
                            "MEDIA_E2EE_FRAMECRYPTOR_ENABLE_FAILED",
                        )
                    }
                }
                // The presentation gets the tracks plus callbacks into the shared peer and the
                // capture. microphone and remoteAudio are non-null because the topology check
                // demands one active audio transceiver. suspendCamera reports true when there is
                // no shared capture, and activateMedia opens the tracks to the playback state
                // while keeping a muted microphone sender off.
                val presentationLease = mediaPresentation.open(
                    callId = callId,
                    microphone = checkNotNull(microphone),
                    localVideo = localVideo,
                    remoteVideo = remoteVideo,
                    camera = current.cameraControl,
                    remoteAudio = checkNotNull(remoteAudio),
                    setAudioDevices = { _, playout ->
                        current.sharedPeer.devices(playout)
                    },
                    suspendCamera = { paused ->
                        current.sharedCapture?.cameraDemand(!paused) ?: true
                    },
                    activateMedia = { localMedia ->
                        current.sharedPeer.activate(localMedia.playbackEnabled) { muted ->
                            if (!gateTransceiverTracks(
                                    active,
                                    enabled = localMedia.playbackEnabled,
                                    microphoneMuted = muted,
                                )
                            ) {
                                // If any track failed to reach its state, every track is closed
                                // again before the failure is thrown, so a partial open does not
                                // remain.
                                gateTransceiverTracks(active, enabled = false)
                                throw FrameCryptorAttachException(
                                    "MEDIA_E2EE_MEDIA_GATE_OPEN_FAILED",
                                )
                            }
                            // The callback returns true only when every track reached its
                            // requested state; failures throw instead.
                            true
                        }
                    },
                    userMutePreference = current.userMicrophoneMuted,
                    localVideoVisible = nativeMedia::setLocalVideoVisible,
                )
                // Recorded on the session so that captureConferenceMedia can share it and
                // disposeCurrentSession closes it.
                current.presentationLease = presentationLease
                // Callers get every cryptor and both tracks of each transceiver; for example, an
                // audio-video call yields four cryptors and four tracks.
                AndroidFrameCryptorAttachResult.Ready(
                    cryptors = cryptors.toList(),
                    mediaTracks = tracks.toList(),
                    presentationLease = presentationLease,
                )
            } catch (error: FrameCryptorAttachException) {
                // On failure, the shared peer is told to fail closed, the tracks are disabled, and
                // the cryptors are disposed newest first. The result always carries false as its
                // second value.
                current.sharedPeer.failClosed()
                gateTransceiverTracks(active, enabled = false)
                cryptors.asReversed().forEach(::safeDisposeFrameCryptor)
                AndroidFrameCryptorAttachResult.Failed(error.code, false)
            } catch (_: Exception) {
                current.sharedPeer.failClosed()
                gateTransceiverTracks(active, enabled = false)
                cryptors.asReversed().forEach(::safeDisposeFrameCryptor)
                AndroidFrameCryptorAttachResult.Failed(
                    "MEDIA_E2EE_FRAMECRYPTOR_ATTACH_FAILED",
                    false,
                )
            }
        }
    }

    /**
     * Carries a specific failure code out of the attach loop to the catch that reports it.
     */
    private class FrameCryptorAttachException(
        val code: String,
    ) : Exception()

    /**
     * Rebuilds the ICE configuration from a renewed TURN lease and applies it to the live peer
     * connection. The lease must name the same call, which is checked by comparing its callId with
     * callId.value.
     */
    internal suspend fun applyTurnCredentialLease(
        callId: CallId,
        lease: TurnCredentialLease,
    ): TurnCredentialApplyResult {
        mutex.withLock {
            val current = sessionFor(callId)
                ?: return TurnCredentialApplyResult.Failed(
                    "WEBRTC_TURN_CALL_NOT_FOUND",
                    false,
                )
            if (lease.callId != callId.value) {
                return TurnCredentialApplyResult.Failed(
                    "WEBRTC_TURN_SCOPE_MISMATCH",
                    false,
                )
            }
            val configuration = try {
                RavenWebRtcConfigurationFactory.create(lease)
            } catch (_: Exception) {
                return TurnCredentialApplyResult.Failed(
                    "WEBRTC_TURN_CONFIGURATION_INVALID",
                    false,
                )
            }
            // setConfiguration reports rejection through its boolean result rather than by
            // throwing.
            return if (current.peerConnection.setConfiguration(configuration)) {
                TurnCredentialApplyResult.Applied
            } else {
                TurnCredentialApplyResult.Failed("WEBRTC_TURN_CONFIGURATION_REJECTED", true)
            }
        }
    }

    /**
     * Returns the generation of the named call's session, or null when that call is not live or
     * the controller has been shut down.
     */
    internal suspend fun currentTransportSessionGeneration(callId: CallId): Long? =
        mutex.withLock {
            sessionFor(callId)?.transportSessionGeneration
        }

    /**
     * Ignores ids that don't match the live session, so closing a stale or unknown call leaves the
     * current one untouched.
     */
    override suspend fun close(callId: CallId) {
        mutex.withLock {
            if (session?.callId != callId) return
            disposeCurrentSession()
        }
    }

    /**
     * Repeated calls return at once. The finally block marks the controller disposed and releases
     * the native owner even if session teardown throws.
     */
    suspend fun shutdown() {
        mutex.withLock {
            if (disposed) return
            try {
                disposeCurrentSession()
            } finally {
                disposed = true
                nativeOwner.close()
            }
        }
    }

    /**
     * Builds the peer connection for a new call and registers it with the native media. A
     * generation number is used up even if a later step throws.
     */
    private fun createSession(
        callId: CallId,
        mediaMode: CallMediaMode,
        lease: TurnCredentialLease,
    ): CallSession {
        // A borrowed conference share that is no longer current refuses new sessions.
        check(sharedMedia == null || sharedMedia.current()) {
            "CONFERENCE_MEDIA_RETIRED"
        }
        val configuration = RavenWebRtcConfigurationFactory.create(lease)
        val generation = nextTransportSessionGeneration()
        val observer = RavenPeerConnectionObserver(
            callId = callId,
            transportSessionGeneration = generation,
            localIceSink = localIceSink,
            transportEventSink = transportEventSink,
        )
        // createPeerConnection can return null, which becomes an exception that the callers map to
        // WEBRTC_SESSION_CREATE_FAILED.
        val peerConnection = checkNotNull(
            factory.createPeerConnection(configuration, observer),
        ) { "WebRTC PeerConnection creation failed" }
        // Peer devices are cleared only when this controller owns its native media. If
        // registration fails, the new connection is closed and disposed here, because no session
        // holds it yet.
        val shared = try {
            nativeMedia.register(
                peerConnection = peerConnection,
                clearPeerDevices = sharedMedia == null,
            )
        } catch (error: Throwable) {
            runCatching { peerConnection.close() }
            runCatching { peerConnection.dispose() }
            throw error
        }
        return CallSession(
            callId = callId,
            mediaMode = mediaMode,
            peerConnection = peerConnection,
            transportSessionGeneration = generation,
            sharedPeer = shared,
            userMicrophoneMuted = nativeMedia.microphoneMuted,
        )
    }

    /**
     * Adds missing local media to a session and can be called again: the priority claim, the audio
     * setup and the video setup each run only while their field is still null. Both tracks are
     * created disabled, and only gateTransceiverTracks turns them on later.
     */
    private suspend fun ensureLocalMedia(current: CallSession) {
        if (current.mediaPriority == null) {
            // A media priority lease already held by the calling coroutine is reused, but only if
            // it came from this process's gate.
            val inherited = coroutineContext[CallMediaPriorityContext.Key]?.lease
            check(inherited == null || inherited.belongsTo(ProcessCallMediaPriority.gate)) {
                "CALL_MEDIA_PRIORITY_WRONG_PROCESS_GATE"
            }
            // Otherwise a direct-call lease is tried, and a null result fails the step with
            // CALL_AUXILIARY_MEDIA_NOT_CLOSED.
            val lease = inherited
                ?: ProcessCallMediaPriority.gate.tryAcquireDirectCall(current)
                ?: error("CALL_AUXILIARY_MEDIA_NOT_CLOSED")
            // The native claim is kept on the session. A lease acquired here is closed after
            // claiming, while an inherited lease is left to its owner.
            try {
                current.mediaPriority = lease.claimNative(current)
            } finally {
                if (inherited == null) lease.close()
            }
        }
        if (current.audioTrack == null) {
            // The capture is acquired once and reused by the video step, which relies on it being
            // set here.
            val capture = current.sharedCapture ?: nativeMedia.acquireCapture().also {
                current.sharedCapture = it
            }
            val source = capture.audio
            current.audioSource = source
            val track = factory.createAudioTrack("raven-audio-${current.callId.value}", source)
            current.audioTrack = track
            // setEnabled returns whether the change took effect; a false result aborts setup
            // before the track is attached or added.
            check(track.setEnabled(false)) { "WebRTC audio media gate failed" }
            current.sharedPeer.attachAudio(track)
            // addTrack can return null. That aborts setup, and the caller then disposes the
            // session.
            current.audioSender = checkNotNull(current.peerConnection.addTrack(track)) {
                "WebRTC audio sender creation failed"
            }
        }
        if (
            current.mediaMode == CallMediaMode.AUDIO_VIDEO &&
            current.videoTrack == null
        ) {
            // In this method the video step always follows the audio step, so sharedCapture is set
            // by now.
            val capture = checkNotNull(current.sharedCapture)
            // The names are cleared before calling cameraCapturerFactory, so a factory that does
            // not fill them passes null. Because arguments are evaluated in order, initiallyFront
            // and the names are read after the factory has run.
            val source = capture.ensureVideo {
                frontCameraName = null
                rearCameraName = null
                ConferenceNativeMedia.CameraInput(
                    capturer = checkNotNull(cameraCapturerFactory()) {
                        "No camera capturer available"
                    },
                    initiallyFront = selectedCameraFront,
                    frontName = frontCameraName,
                    rearName = rearCameraName,
                )
            }
            current.videoCapturer = capture.videoCapturer()
            current.surfaceTextureHelper = capture.texture()
            current.cameraControl = capture.cameraControl
            current.videoSource = source
            val track = factory.createVideoTrack("raven-video-${current.callId.value}", source)
            current.videoTrack = track
            // Created disabled, like the audio track.
            check(track.setEnabled(false)) { "WebRTC video media gate failed" }
            current.videoSender = checkNotNull(current.peerConnection.addTrack(track)) {
                "WebRTC video sender creation failed"
            }
        }
    }

    /**
     * Sets both tracks of each transceiver to the requested state and reports whether all of them
     * ended there. It never throws, and a failure on one transceiver does not stop the rest. For
     * example, enabled=true with microphoneMuted=true leaves the audio sender off but turns on the
     * audio receiver and both video tracks.
     */
    private fun gateTransceiverTracks(
        transceivers: List<RtpTransceiver>,
        enabled: Boolean,
        microphoneMuted: Boolean = false,
    ): Boolean {
        var everyTrackApplied = true
        transceivers.forEach { transceiver ->
            val senderTrack = runCatching { transceiver.sender.track() }.getOrNull()
            val receiverTrack = runCatching { transceiver.receiver.track() }.getOrNull()
            if (senderTrack == null || receiverTrack == null) {
                everyTrackApplied = false
                return@forEach
            }
            // Only audio senders follow the mute flag; receivers always follow enabled.
            val senderEnabled = enabled &&
                (!microphoneMuted || senderTrack.kind() != "audio")
            if (
                runCatching {
                    // setEnabled is skipped when the track is already in the target state, and an
                    // exception counts as a failure.
                    senderTrack.enabled() == senderEnabled ||
                        senderTrack.setEnabled(senderEnabled)
                }.getOrDefault(false).not()
            ) {
                everyTrackApplied = false
            }
            if (
                runCatching {
                    receiverTrack.enabled() == enabled ||
                        receiverTrack.setEnabled(enabled)
                }.getOrDefault(false).not()
            ) {
                everyTrackApplied = false
            }
        }
        return everyTrackApplied
    }

    /**
     * Picks the first front-facing camera, else the first back-facing one, else the first listed,
     * and returns null when there is none. It also updates the controller's camera fields; for
     * example, names "0" (back) and "1" (front) select "1", set selectedCameraFront to true,
     * frontCameraName to "1" and rearCameraName to "0".
     */
    internal fun createCameraCapturer(): VideoCapturer? {
        // Camera2 is used when the device supports it; otherwise the enumerator falls back to
        // Camera1.
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(appContext)) {
            Camera2Enumerator(appContext)
        } else {
            Camera1Enumerator(true)
        }
        val names = enumerator.deviceNames
        val selected = names.firstOrNull { enumerator.isFrontFacing(it) }
            ?: names.firstOrNull { enumerator.isBackFacing(it) }
            ?: names.firstOrNull()
            ?: return null
        selectedCameraFront = enumerator.isFrontFacing(selected)
        frontCameraName = names.firstOrNull { enumerator.isFrontFacing(it) }
        rearCameraName = names.firstOrNull { enumerator.isBackFacing(it) }
        // No camera event handler is passed.
        return enumerator.createCapturer(selected, null)
    }

    /**
     * A session is found only for a matching call id, and never after shutdown.
     */
    private fun sessionFor(callId: CallId): CallSession? =
        session?.takeIf { !disposed && it.callId == callId }

    private fun nextTransportSessionGeneration(): Long {
        // Stops at Long.MAX_VALUE instead of overflowing to a negative generation.
        check(transportSessionGenerationCounter < Long.MAX_VALUE) {
            "WebRTC transport session generation exhausted"
        }
        transportSessionGenerationCounter += 1
        return transportSessionGenerationCounter
    }

    /**
     * Tears the session down in order: first the presentation and camera, then the tracks are
     * disabled, the shared peer and peer connection are closed, and finally the tracks and the
     * capture are released. Each step runs under runCatching so that one failure does not skip the
     * rest.
     */
    private fun disposeCurrentSession() {
        val current = session ?: return
        // The session is cleared first, so it is gone even if teardown fails and a new call can
        // start.
        session = null
        var quiescent = true
        fun stop(block: () -> Unit) {
            if (runCatching(block).isFailure) quiescent = false
        }
        stop { current.presentationLease?.close() }
        stop { current.cameraControl?.close() }
        stop { current.cameraSuspension?.close() }
        current.audioTrack?.let { track -> stop { track.setEnabled(false) } }
        current.videoTrack?.let { track -> stop { track.setEnabled(false) } }
        stop { current.sharedPeer.close() }
        stop { current.peerConnection.close() }
        stop { current.peerConnection.dispose() }
        current.audioTrack?.let { track -> stop { track.dispose() } }
        current.videoTrack?.let { track -> stop { track.dispose() } }
        current.sharedCapture?.let { capture -> stop(capture::close) }
        // The media priority claim is released only when every step succeeded; after any failure
        // it is left unclosed and dropped with the session.
        if (quiescent) {
            current.mediaPriority?.close()
            current.mediaPriority = null
        }
    }

    /**
     * Turns callback-based createOffer or createAnswer into a suspending call that returns the
     * created description. Set callbacks are ignored, and a native failure surfaces as
     * WebRtcOperationException without its error text.
     */
    private suspend fun createDescription(
        peerConnection: PeerConnection,
        offer: Boolean,
    ): SessionDescription {
        return suspendCancellableCoroutine { continuation ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) {
                    if (continuation.isActive) continuation.resume(description)
                }

                override fun onSetSuccess() = Unit

                override fun onCreateFailure(error: String?) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(WebRtcOperationException())
                    }
                }

                override fun onSetFailure(error: String?) = Unit
            }
            // A synchronous throw from the native call resumes the coroutine with that exception.
            // The isActive checks keep late callbacks from resuming twice or after cancellation.
            try {
                if (offer) {
                    peerConnection.createOffer(observer, MediaConstraints())
                } else {
                    peerConnection.createAnswer(observer, MediaConstraints())
                }
            } catch (error: Exception) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    }

    /**
     * The local and remote setters share setDescription and differ only in which PeerConnection
     * method receives the observer.
     */
    private suspend fun setLocalDescription(
        peerConnection: PeerConnection,
        description: SessionDescription,
    ) {
        setDescription { observer -> peerConnection.setLocalDescription(observer, description) }
    }

    private suspend fun setRemoteDescription(
        peerConnection: PeerConnection,
        description: SessionDescription,
    ) {
        setDescription { observer ->
            peerConnection.setRemoteDescription(observer, description)
        }
    }

    /**
     * Suspends until onSetSuccess or onSetFailure is called; create callbacks are ignored.
     */
    private suspend fun setDescription(setter: (SdpObserver) -> Unit) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) = Unit

                override fun onSetSuccess() {
                    if (continuation.isActive) continuation.resume(Unit)
                }

                override fun onCreateFailure(error: String?) = Unit

                override fun onSetFailure(error: String?) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(WebRtcOperationException())
                    }
                }
            }
            try {
                setter(observer)
            } catch (error: Exception) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    }

    /**
     * Follows the same pattern for ICE: success resumes with Unit, while a reported failure or a
     * synchronous throw resumes with an exception.
     */
    private suspend fun addIceCandidate(
        peerConnection: PeerConnection,
        candidate: IceCandidate,
    ) {
        suspendCancellableCoroutine<Unit> { continuation ->
            try {
                peerConnection.addIceCandidate(
                    candidate,
                    object : AddIceObserver {
                        override fun onAddSuccess() {
                            if (continuation.isActive) continuation.resume(Unit)
                        }

                        override fun onAddFailure(error: String?) {
                            if (continuation.isActive) {
                                continuation.resumeWithException(WebRtcOperationException())
                            }
                        }
                    },
                )
            } catch (error: Exception) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }
    }

    /**
     * Carries no message, so callers learn only that a native operation failed.
     */
    internal class WebRtcOperationException : Exception()

    /**
     * Holds everything one call owns. The val fields are fixed at creation; the var fields are
     * filled in by ensureLocalMedia and by frame cryptor attachment, and disposeCurrentSession
     * reads them back.
     */
    private data class CallSession(
        val callId: CallId,
        val mediaMode: CallMediaMode,
        val peerConnection: PeerConnection,
        val transportSessionGeneration: Long,
        val sharedPeer: ConferenceNativeMedia.Peer,
        var mediaPriority: CallMediaPriorityGate.NativeLease? = null,
        var sharedCapture: ConferenceNativeMedia.Capture? = null,
        var audioSource: AudioSource? = null,
        var audioTrack: AudioTrack? = null,
        var audioSender: RtpSender? = null,
        var videoSource: VideoSource? = null,
        var videoTrack: VideoTrack? = null,
        var videoSender: RtpSender? = null,
        var videoCapturer: VideoCapturer? = null,
        var cameraControl: CallCameraControl? = null,
        var cameraSuspension: CallCameraSuspension? = null,
        var surfaceTextureHelper: SurfaceTextureHelper? = null,
        var presentationLease: AutoCloseable? = null,
        val userMicrophoneMuted: AtomicBoolean = AtomicBoolean(false),
    )

    companion object {
        /**
         * Double-checked flag: the volatile read skips the lock once the flag is set, and the lock
         * makes PeerConnectionFactory.initialize run only once per process.
         */
        @Volatile
        private var initialized = false
        private val initializationLock = Any()

        /**
         * Creates a standalone conference media share once the security guard approves sensitive
         * key installation, initializing WebRTC first if needed.
         */
        internal fun createConferenceMediaOwner(context: Context): ConferenceMediaShare {
            check(BuildAuthorizedM150FrameCryptorSecurityGuard.allowSensitiveKeyInstallation()) {
                "CONFERENCE_MEDIA_ARTIFACT_NOT_APPROVED"
            }
            ensureInitialized(context.applicationContext)
            return ConferenceMediaShare(newNativeOwner(context.applicationContext))
        }

        /**
         * Wraps new native media in a shared resource that closes it on release, and returns the
         * first lease.
         */
        private fun newNativeOwner(
            context: Context,
        ): ConferenceSharedResources<ConferenceNativeMedia>.Lease =
            ConferenceSharedResources(ConferenceNativeMedia(context)) { it.close() }.acquire()

        private fun ensureInitialized(context: Context) {
            if (initialized) return
            synchronized(initializationLock) {
                if (!initialized) {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context)
                            .createInitializationOptions(),
                    )
                    // Turns native WebRTC debug logging off.
                    Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE)
                    initialized = true
                }
            }
        }

        /**
         * Every frame cryptor is switched to this key index when attachment enables it.
         */
        const val FRAMECRYPTOR_KEY_INDEX = 0

        const val DEFAULT_VIDEO_WIDTH = 1_280
        const val DEFAULT_VIDEO_HEIGHT = 720
        const val DEFAULT_VIDEO_FPS = 30
    }
}

/**
 * Disables and then disposes a cryptor, ignoring failures so that cleanup of the remaining
 * cryptors continues.
 */
private fun safeDisposeFrameCryptor(cryptor: FrameCryptor) {
    runCatching { cryptor.setEnabled(false) }
    runCatching { cryptor.dispose() }
}
