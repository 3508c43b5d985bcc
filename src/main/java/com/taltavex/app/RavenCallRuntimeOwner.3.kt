package com.taltavex.app

import android.content.Context
import com.taltavex.core.calls.CallMediaPresentation
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.ConferenceControlState
import com.taltavex.core.calls.ConferencePairRuntimeState
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.OwnedCallAcknowledgementWorker
import com.taltavex.core.calls.OwnedCallIngressPump
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RavenCallRuntimeOwner internal constructor(
    android: CallAndroidRuntimeHost,
    platformWiring: AndroidCallPlatformRuntimeWiring,
    assembly: LiveWebRtcCallRuntimeAssembly,
    private val conferenceService: ConferenceControlService?,
    internal val conference: RavenConferenceOwner?,
    private val ingressPump: OwnedCallIngressPump,
    private val acknowledgements: OwnedCallAcknowledgementWorker,
    private val platformPoll: Job,
) {
    private val context: Context = android.context
    private val assembly = assembly
    private val activation = CallRuntimeActivation(
        preflight = platformWiring::preflight,
        onActivated = ::activationStart,
        onDeactivated = ::activationStop,
    )

    @Volatile
    private var platform: RavenCallPlatformSession? = null

    /**
     * Media is hidden (null) until activation succeeds.
     */
    val mediaPresentation: CallMediaPresentation?
        get() = if (activation.isActive) assembly.mediaPresentation else null

    private val ownerAdmission = AtomicBoolean()
    internal val closed = AtomicBoolean()
    /**
     * Fallback flows give callers a stable, empty state when there is no conference owner.
     */
    private val emptyConferenceState = MutableStateFlow(ConferenceControlState())
    private val emptyConferencePairs = MutableStateFlow<List<ConferencePairRuntimeState>>(emptyList())
    val conferenceState: StateFlow<ConferenceControlState>
        get() = conference?.state ?: emptyConferenceState
    val conferencePairs: StateFlow<List<ConferencePairRuntimeState>>
        get() = conference?.pairs ?: emptyConferencePairs
    val conferenceInProgress: Boolean
        get() = activation.isActive && conference?.inProgress == true

    val conferenceMicrophoneMuted: Boolean
        get() = conference?.microphoneMuted == true

    /**
     * Audio handles are exposed only while active with a conference in progress, otherwise null.
     */
    val conferenceAudioInterruption: CallAudioInterruptionHandle?
        get() = if (conferenceInProgress) platform?.captureAudioInterruption() else null

    val conferenceSpeaker: CallSpeakerHandle?
        get() = if (conferenceInProgress) platform?.captureSpeaker() else null
    fun conferenceMediaHandle(callId: String): CallMediaPresentation.Handle? =
        if (activation.isActive) conference?.mediaHandle(callId) else null
    fun setConferenceMicrophoneMuted(muted: Boolean): Boolean =
        activation.isActive && conference?.setMicrophoneMuted(muted) == true

    /**
     * With no conference, muted reads false, so this asks for true and returns false.
     */
    fun toggleConferenceMicrophoneMuted(): Boolean =
        setConferenceMicrophoneMuted(!conferenceMicrophoneMuted)
    suspend fun inviteConference(peerAccountId: String) { requireActive(); conference?.invite(peerAccountId) ?: error("CONFERENCE_UNAVAILABLE") }
    suspend fun acceptConference(invitationId: UUID) { requireActive(); conference?.accept(invitationId) ?: error("CONFERENCE_UNAVAILABLE") }
    /**
     * Unlike invite and accept, decline and leave do nothing when there is no conference, rather
     * than throwing.
     */
    suspend fun declineConference(invitationId: UUID) { requireActive(); conference?.decline(invitationId) }
    suspend fun leaveConference() { requireActive(); conference?.leave() }
    suspend fun inviteConferenceChecked(peerAccountId: String, expectedRoomId: String, expectedAnchorId: String, expectedGeneration: ConferenceLifecycleGeneration) { requireActive(); conference?.inviteChecked(peerAccountId, expectedRoomId, expectedAnchorId, expectedGeneration) ?: error("CONFERENCE_UNAVAILABLE") }
    suspend fun leaveConferenceChecked(expectedRoomId: String) { requireActive(); conference?.leaveChecked(expectedRoomId) ?: error("CONFERENCE_UNAVAILABLE") }
    suspend fun leavePendingConferenceChecked(expectedInvitationId: UUID) { requireActive(); conference?.leavePendingChecked(expectedInvitationId) ?: error("CONFERENCE_UNAVAILABLE") }
    fun setConferenceMicrophoneMutedChecked(expectedRoomId: String, muted: Boolean): Boolean =
        activation.isActive && conference?.setMicrophoneMutedChecked(expectedRoomId, muted) == true
    suspend fun refreshConferenceNotifications() {
        if (!activation.isActive || closed.get()) return
        val service = conferenceService ?: return
        service.refresh()
        // closed is checked again because refresh suspends and the owner may close meanwhile, so
        // no notification is posted after close.
        if (!closed.get()) {
            RavenConferenceInvitationNotifications.update(context, service.state.value)
        }
    }

    private fun activationStart() {
        // Because && short-circuits, acknowledgements are not activated when the pump refuses.
        // Either refusal throws IllegalStateException("CALL_RUNTIME_CLOSED") before the poll or
        // the conference starts.
        check(ingressPump.activate() && acknowledgements.activate()) { "CALL_RUNTIME_CLOSED" }
        platformPoll.start()
        conference?.activate()
    }

    /**
     * Admission is cut and closed is set before the pump and acknowledgements stop admission, so
     * requireActive and refreshConferenceNotifications reject new work from then on. closed is
     * never cleared here, so this stop is one-way.
     */
    private fun activationStop() {
        ownerAdmission.set(false)
        closed.set(true)
        ingressPump.stopAdmission()
        acknowledgements.stopAdmission()
    }

    fun activate(): Boolean = activation.activate()
    /**
     * Throws when not active or already closed.
     */
    private fun requireActive() { check(activation.isActive && !closed.get()) { "CALL_RUNTIME_NOT_ACTIVE" } }

    fun setSpeaker(enabled: Boolean): Boolean {
        return activation.isActive && platform?.setSpeaker(enabled) == true
    }

    val speakerEnabled: Boolean get() { return activation.isActive && platform?.speakerEnabled == true }
}
