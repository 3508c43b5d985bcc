package com.taltavex.app

import android.content.Context
import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallMediaPresentation
import com.taltavex.core.calls.CallPhase
import com.taltavex.core.calls.CallTerminalDispositionStore
import com.taltavex.core.calls.ConferenceCallAnchor
import com.taltavex.core.calls.ConferenceCallSignalMux
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.ConferenceControlState
import com.taltavex.core.calls.ConferenceInviteKind
import com.taltavex.core.calls.ConferenceLinkAdmission
import com.taltavex.core.calls.ConferenceMediaShare
import com.taltavex.core.calls.ConferencePairRuntimeAggregate
import com.taltavex.core.calls.ConferencePairRuntimeState
import com.taltavex.core.calls.ConferencePlatformMediaBindings
import com.taltavex.core.calls.ConferenceRoomSnapshot
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.createConferenceMediaShare
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The conference of this device. Control goes to the conference control service; while a room
 * exists its links run as pairwise calls in one aggregate, the anchor link reusing the ordinary
 * call. Each room revision is reconciled: links of the room are added, links that left it are
 * removed, and the revision is acknowledged once all of its links are in place.
 */
internal class RavenConferenceOwner(
    private val context: Context,
    private val localAddress: MessagingDeviceAddress,
    private val scope: CoroutineScope,
    internal val operations: RuntimeOperationGate,
    internal val service: ConferenceControlService,
    private val assembly: LiveWebRtcCallRuntimeAssembly,
    private val signalMux: ConferenceCallSignalMux,
    private val terminalDispositions: CallTerminalDispositionStore,
    private val ordinaryCallsBlocked: AtomicBoolean,
    private val mayCommunicateWith: (String) -> Boolean,
    private val closeOrdinaryCall: suspend () -> Unit,
    private val platformMediaProvider: () -> ConferencePlatformMediaBindings?,
    private val preparePlatform: suspend (CallMediaMode) -> ConferencePlatformMediaBindings,
    private val closePlatform: suspend () -> Unit,
    private val childFactory: suspend (
        CoroutineScope,
        ConferenceLinkAdmission,
        ConferenceMediaShare,
        CallMediaMode
    ) -> LiveWebRtcCallRuntimeAssembly,
) {
    /** One room's running links: their aggregate, shared media and the job that mirrors pair states. */
    internal class Group(
        val roomId: CallId,
        val aggregate: ConferencePairRuntimeAggregate,
        val media: ConferenceMediaShare,
        val job: Job,
    )

    @Volatile
    internal var group: Group? = null
        private set
    // Reconciliation, leaving and shutdown change the group one at a time.
    private val groupMutex = Mutex()
    private val workers = mutableListOf<Job>()
    private val mutablePairs = MutableStateFlow<List<ConferencePairRuntimeState>>(emptyList())
    // True while the running group holds a call platform prepared for the conference alone.
    private var ownsPlatform = false

    val state: StateFlow<ConferenceControlState>
        get() = service.state
    val pairs: StateFlow<List<ConferencePairRuntimeState>> = mutablePairs.asStateFlow()
    val inProgress: Boolean
        get() = service.state.value.room != null
    val microphoneMuted: Boolean
        get() = group?.media?.microphoneMuted() == true

    fun mediaHandle(callId: String): CallMediaPresentation.Handle? = group?.aggregate?.mediaHandle(CallId(callId))

    fun setMicrophoneMuted(muted: Boolean): Boolean = group?.media?.setMicrophoneMuted(muted) == true

    fun setMicrophoneMutedChecked(expectedRoomId: String, muted: Boolean): Boolean =
        service.state.value.room?.roomId?.value == expectedRoomId && setMicrophoneMuted(muted)

    /** Starts a room around the ordinary call when none exists; otherwise invites into the room. */
    suspend fun invite(peerAccountId: String) {
        check(mayCommunicateWith(peerAccountId)) { "CONFERENCE_PEER_BLOCKED" }
        val targets = service.prepareInvitee(peerAccountId)
        if (service.state.value.room == null) {
            service.startAndInvite(anchor(), targets)
        } else {
            service.invite(targets)
        }
        reconcile()
    }

    /** Invites only into the room, anchor and revision the caller saw. */
    suspend fun inviteChecked(
        peerAccountId: String,
        expectedRoomId: String,
        expectedAnchorId: String,
        expectedGeneration: Long,
    ) {
        val room = checkNotNull(service.state.value.room) { "CONFERENCE_STALE" }
        check(
            room.roomId.value == expectedRoomId &&
                room.anchor?.callId?.value == expectedAnchorId &&
                room.revision == expectedGeneration,
        ) { "CONFERENCE_STALE" }
        invite(peerAccountId)
    }

    /** An invitation to adopt the active call is confirmed; an invitation to join is accepted. */
    suspend fun accept(invitationId: UUID) {
        val invitation = service.state.value.invitations.firstOrNull { it.invitationId == invitationId }
        if (invitation?.kind == ConferenceInviteKind.ADOPT_ACTIVE_CALL) {
            service.confirmAdoption(invitationId)
        } else {
            service.accept(invitationId)
        }
        reconcile()
    }

    suspend fun decline(invitationId: UUID) {
        service.decline(invitationId)
    }

    suspend fun leave() {
        val captured = group
        service.leave()
        groupMutex.withLock { RavenConferenceOwnerLeaveLocked(captured, this).invoke() }
    }

    suspend fun leaveChecked(expectedRoomId: String) {
        check(service.state.value.room?.roomId?.value == expectedRoomId) { "CONFERENCE_STALE" }
        leave()
    }

    suspend fun leavePendingChecked(expectedInvitationId: UUID) {
        check(service.cancelJoin(expectedInvitationId)) { "CONFERENCE_STALE" }
    }

    /**
     * Reconciles after every control state change and keeps queued controls flowing; both run only
     * while the runtime admits work.
     */
    fun activate() {
        synchronized(workers) {
            if (workers.isNotEmpty()) return
            workers += scope.launch {
                service.state.collect {
                    quietly { RavenConferenceOwnerAggregate(this@RavenConferenceOwner) { reconcile() }.invoke() }
                }
            }
            workers += scope.launch {
                while (isActive) {
                    quietly { operations.runIfOpen { RavenConferenceOwnerOutboundDrain(this@RavenConferenceOwner).invoke() } }
                    quietly { operations.runIfOpen { RavenConferenceOwnerReconcile(this@RavenConferenceOwner).invoke() } }
                    delay(1_000L)
                }
            }
        }
    }

    /** Brings the running links in line with the room's current revision. */
    internal suspend fun reconcile(): Unit = groupMutex.withLock {
        val room = service.state.value.room
        if (room == null) {
            discardGroup(true)
            return@withLock
        }
        val current = group?.takeIf { it.roomId == room.roomId }
            ?: run {
                discardGroup(true)
                startGroup(room)
            }
            ?: return@withLock
        val links = room.linksFor(localAddress)
        val wanted = links.map { it.callId }.toSet()
        current.aggregate.callIds().filter { it !in wanted }.forEach { current.aggregate.removePair(it) }
        for (link in links) {
            if (current.aggregate.contains(link.callId)) continue
            val admission = service.captureLink(link.callId) ?: continue
            val peer = link.remote(localAddress)
            if (link.adoptedAnchor) {
                val snapshot = assembly.runtime.actualCallControlSnapshot()
                current.aggregate.adoptOriginal(
                    link.callId,
                    peer,
                    room.mediaMode,
                    assembly,
                    snapshot.callGeneration,
                ) { service.isCurrent(admission) }
            } else {
                // A link is dialled only once its epoch is ready and the peer may be contacted.
                if (!service.canDial(admission) || !mayCommunicateWith(peer.accountId.value)) continue
                val outgoing = link.dialer == localAddress
                current.aggregate.addPair(
                    link.callId,
                    peer,
                    room.mediaMode,
                    outgoing,
                    { service.isCurrent(admission) },
                ) { childScope -> childFactory(childScope, admission, current.media, room.mediaMode) }
                if (outgoing) current.aggregate.startOutgoing(link.callId)
            }
        }
        if (links.all { current.aggregate.contains(it.callId) }) service.acknowledgeRoster(room.revision)
    }

    /**
     * A group needs the platform session's media bindings: the ordinary call's, or, with no call
     * platform, one prepared for the conference; if that fails it is retried at the next
     * reconciliation. A device that is not on the anchor link has its ordinary call closed first.
     */
    private suspend fun startGroup(room: ConferenceRoomSnapshot): Group? {
        val bindings = platformMediaProvider() ?: try {
            preparePlatform(room.mediaMode).also { ownsPlatform = true }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return null
        }
        val anchor = room.anchor
        val onAnchor = anchor != null && (anchor.first == localAddress || anchor.second == localAddress)
        val media = try {
            if (!onAnchor) closeOrdinaryCall()
            ordinaryCallsBlocked.set(true)
            anchor?.takeIf { onAnchor }?.let { assembly.captureConferenceMedia(it.callId) }
                ?: createConferenceMediaShare(context)
        } catch (error: Throwable) {
            ordinaryCallsBlocked.set(false)
            if (ownsPlatform) {
                ownsPlatform = false
                closePlatform()
            }
            throw error
        }
        val groupScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
        val aggregate = ConferencePairRuntimeAggregate(
            localAddress,
            groupScope,
            signalMux,
            assembly.durableDelivery,
            bindings,
            terminalDispositions,
        )
        val mirror = groupScope.launch { aggregate.states.collect { mutablePairs.value = it } }
        return Group(room.roomId, aggregate, media, mirror).also { group = it }
    }

    /** Ends the group's links (and the adopted call when asked), then opens ordinary calls again. */
    internal suspend fun discardGroup(endOriginal: Boolean) {
        val current = group ?: return
        group = null
        try {
            current.aggregate.shutdown(endOriginal)
        } finally {
            current.job.cancelAndJoin()
            current.media.close()
            mutablePairs.value = emptyList()
            ordinaryCallsBlocked.set(false)
            if (ownsPlatform) {
                ownsPlatform = false
                closePlatform()
            }
        }
    }

    /** The conference's own platform session was ended from outside (its notification): the room is left. */
    internal suspend fun handleAmbientEnded() = quietly { leave() }

    suspend fun drainTerminalPriority(limit: Int) {
        group?.aggregate?.drainTerminalPriority(limit)
    }

    suspend fun shutdown() {
        val running = synchronized(workers) { workers.toList().also { workers.clear() } }
        running.forEach { it.cancelAndJoin() }
        groupMutex.withLock { discardGroup(false) }
    }

    private suspend fun anchor(): ConferenceCallAnchor {
        val state = assembly.runtime.actualCallControlSnapshot().state
        val callId = checkNotNull(state.callId) { "CONFERENCE_ANCHOR_UNAVAILABLE" }
        check(state.phase == CallPhase.ACTIVE) { "CONFERENCE_ANCHOR_UNAVAILABLE" }
        val binding = checkNotNull(assembly.runtime.terminalControlBinding()) { "CONFERENCE_ANCHOR_UNAVAILABLE" }
        return ConferenceCallAnchor.create(
            callId,
            localAddress,
            binding.eligibleSenders.single(),
            checkNotNull(state.mediaMode) { "CONFERENCE_ANCHOR_UNAVAILABLE" },
        )
    }

    // Failures other than cancellation are left to the next pass.
    private suspend fun quietly(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }
}
