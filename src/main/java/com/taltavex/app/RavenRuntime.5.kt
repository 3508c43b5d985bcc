package com.taltavex.app

import com.taltavex.core.calls.CallMediaPresentation
import com.taltavex.core.calls.ConferenceControlState
import com.taltavex.core.calls.ConferencePairRuntimeState
import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.network.DeviceEnrollmentActions
import com.taltavex.core.network.PushEndpointApi
import com.taltavex.core.network.SqlCipherPushRegistrationSequence
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

public class RavenRuntime internal constructor(
    public val databaseKey: ByteArray,
    public val deviceEnrollmentActions: DeviceEnrollmentActions,
    public val rfc8785Canonicalizer: Rfc8785CanonicalJson? = null,
    public val legacyRecoveryDecoder: LegacyRecoveryAttachmentDecoder? = null,
    internal val databaseCheckpointer: SqlCipherDatabaseCheckpointer? = null,
    public val pushEndpointApi: PushEndpointApi? = null,
    public val legacyPushRegistrationDecoder: LegacyPushRegistrationDecoder? = null,
    public val legacyPushRegistrationImporter: LegacyPushRegistrationImporter? = null,
) : Closeable {
    private val operations = RuntimeOperationGate()
    private val database = RavenEncryptedDatabase()
    /**
     * Built on first use, so a runtime that never registers for push never creates the sequence;
     * the default lazy lock creates it at most once across threads.
     */
    private val pushRegistrationSequence: SqlCipherPushRegistrationSequence by lazy {
        SqlCipherPushRegistrationSequence(database)
    }
    /**
     * Atomic so that the getters below see a close from any thread without taking the operation
     * gate.
     */
    private val closed = java.util.concurrent.atomic.AtomicBoolean(false)
    private val callRuntimeOwner: RavenCallRuntimeOwner? = null

    /** Returns null when server authorization is still required or no push endpoint is configured. */
    internal suspend fun beginPushRegistration(): PushRegistrationAttempt? {
        // Both refusals happen before the gate is entered, so they return null without waiting on
        // other operations.
        if (requiresServerAuthorization) return null
        val api = pushEndpointApi ?: return null
        return operations.runIfOpen {
            // Reading the revision touches the encrypted database, so it runs on the IO dispatcher
            // rather than the caller's thread.
            val revision = withContext(Dispatchers.IO) { revisionForPushRegistration() }
            PushRegistrationAttempt(pushRegistrationBody(api, revision))
        }
    }

    /**
     * Once closed, call and conference getters report null or false rather than reaching the call
     * owner.
     */
    public val callMediaPresentation: CallMediaPresentation?
        get() = if (closed.get()) null else callRuntimeOwner?.mediaPresentation

    /**
     * False covers three cases alike: closed, no call owner, or the owner refused the change.
     */
    public fun setCallSpeaker(enabled: Boolean): Boolean =
        !closed.get() && callRuntimeOwner?.setSpeaker(enabled) == true

    public val callSpeakerEnabled: Boolean
        get() = !closed.get() && callRuntimeOwner?.speakerEnabled == true

    internal val conferenceState: StateFlow<ConferenceControlState>?
        get() = if (closed.get()) null else callRuntimeOwner?.conferenceState

    internal val conferencePairs: StateFlow<List<ConferencePairRuntimeState>>?
        get() = if (closed.get()) null else callRuntimeOwner?.conferencePairs

    internal val conferenceInProgress: Boolean
        get() = !closed.get() && callRuntimeOwner?.conferenceInProgress == true

    internal val conferenceMicrophoneMuted: Boolean
        get() = !closed.get() && callRuntimeOwner?.conferenceMicrophoneMuted == true

    internal val conferenceAudioInterruption: CallAudioInterruptionHandle?
        get() = if (closed.get()) null else callRuntimeOwner?.conferenceAudioInterruption

    internal val conferenceSpeaker: CallSpeakerHandle?
        get() = if (closed.get()) null else callRuntimeOwner?.conferenceSpeaker

    internal fun conferenceMediaHandle(callId: String): CallMediaPresentation.Handle? =
        if (closed.get()) null else callRuntimeOwner?.conferenceMediaHandle(callId)

    internal fun setConferenceMicrophoneMuted(muted: Boolean): Boolean =
        !closed.get() && callRuntimeOwner?.setConferenceMicrophoneMuted(muted) == true

    internal suspend fun inviteConference(peerAccountId: String) {
        operations.run {
            // Invite and accept refuse while server authorization is pending; leaving does not.
            if (closed.get() || requiresServerAuthorization) {
                throw IllegalStateException("CONFERENCE_RUNTIME_UNAVAILABLE")
            }
            // A missing call owner raises IllegalStateException here, whereas the leave methods
            // return null instead.
            checkNotNull(callRuntimeOwner).inviteConference(peerAccountId)
        }
    }

    internal suspend fun inviteConferenceChecked(
        peerAccountId: String,
        roomId: String,
        anchorId: String,
        generation: Long,
    ) {
        operations.run {
            if (closed.get() || requiresServerAuthorization) {
                throw IllegalStateException("CONFERENCE_RUNTIME_UNAVAILABLE")
            }
            checkNotNull(callRuntimeOwner).inviteConferenceChecked(peerAccountId, roomId, anchorId, generation)
        }
    }

    /** Leaving stays possible while server authorization is pending; only a closed runtime refuses. */
    internal suspend fun leaveConferenceChecked(roomId: String): Unit? {
        return operations.run {
            if (closed.get()) {
                throw IllegalStateException("CONFERENCE_RUNTIME_UNAVAILABLE")
            }
            // Null means there was no call owner to leave through; only a closed runtime throws.
            callRuntimeOwner?.leaveConferenceChecked(roomId)
        }
    }

    internal suspend fun leavePendingConferenceChecked(invitationId: java.util.UUID): Unit? {
        return operations.run {
            if (closed.get()) {
                throw IllegalStateException("CONFERENCE_RUNTIME_UNAVAILABLE")
            }
            callRuntimeOwner?.leavePendingConferenceChecked(invitationId)
        }
    }

    /**
     * Not routed through the gate, and it never throws: a closed runtime or missing owner gives
     * false.
     */
    internal fun setConferenceMicrophoneMutedChecked(roomId: String, muted: Boolean): Boolean =
        !closed.get() && callRuntimeOwner?.setConferenceMicrophoneMutedChecked(roomId, muted) == true

    internal suspend fun acceptConference(invitationId: java.util.UUID) {
        operations.run {
            if (closed.get() || requiresServerAuthorization) {
                throw IllegalStateException("CONFERENCE_RUNTIME_UNAVAILABLE")
            }
            checkNotNull(callRuntimeOwner).acceptConference(invitationId)
        }
    }
}
