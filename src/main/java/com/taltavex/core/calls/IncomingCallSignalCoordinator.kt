/*
 * Fetches incoming call signals from a transport, commits each one into a persistent inbox, and
 * gets them acknowledged. There are two paths. fetchAndCommit pages through pending signals under
 * a mutex and hands each committed signal's acknowledgement ticket to a caller-supplied scheduler,
 * which later uses sendAcknowledgement and completeAcknowledgement. sync fetches a single batch
 * and then acknowledges and cleans up inline. Most inbox calls run inside serializer.serialized so
 * they do not interleave. Every wall-clock reading goes through validNowOrNull, and a bad reading
 * becomes a failure code, an empty result or a refusal.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.IncomingOpaqueCallSignal
import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.OpaqueCallSignalAckReceipt
import com.taltavex.core.network.OpaqueCallSignalPage
import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

/**
 * The coordinator is bound to one inbox and its localAddress, which every factory method and
 * ticket check compares against. elapsedMillis is only passed to the page traversal, so it is not
 * used by the wall-clock checks. securitySink defaults to a no-op.
 */
class IncomingCallSignalCoordinator(
    private val transport: IncomingCallSignalTransport,
    internal val inbox: PersistentIncomingCallSignalInbox,
    private val serializer: CallProtocolSerializer,
    private val securitySink: CallSignalSecuritySink = CallSignalSecuritySink { _, _ -> },
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) : DurableIncomingCallSignalSource {
    // This is an identity token that is compared with ===. A ticket minted by another coordinator
    // instance fails ownsAcknowledgement even when its recipient address is equal.
    private val acknowledgementOwner = Any()
    // The mutex keeps fetchAndCommit passes one at a time, because they share the cursor state
    // held in pages.
    private val fetchPassMutex = Mutex()
    // The traversal keeps its cursor across passes, so a later pass resumes where an earlier one
    // stopped.
    private val pages = CallPendingPageTraversal(elapsedMillis)

    internal fun acknowledgementTime(): Long? = validNowOrNull()

    // Both checks must hold: the ticket was minted here, and it names this inbox's recipient.
    internal fun ownsAcknowledgement(ticket: CallSignalAcknowledgementTicket): Boolean =
        ticket.owner === acknowledgementOwner && ticket.recipient == inbox.localAddress

    // One pass prunes expired audits, fetches up to four pages and commits each signal. It then
    // mints a ticket for every Accepted or TerminalDrop signal. No acknowledgement is sent here;
    // the scheduler owns that later step.
    suspend fun fetchAndCommit(
        scheduleAcknowledgement: (CallSignalAcknowledgementTicket) -> CallSignalAckAdmission,
        limit: Int = 100,
    ): IncomingCallSignalSyncResult = fetchPassMutex.withLock {
        // A limit outside 1..500 throws before any traversal state or clock is touched.
        require(limit in 1..500)
        // The tick begins even if the clock check below then fails the pass.
        pages.beginTick()
        val now = validNowOrNull()
            ?: return@withLock IncomingCallSignalSyncResult
                .TransportFailure("CALL_SIGNAL_CLOCK_INVALID")
        // Pruning runs before fetching. A cancellation is rethrown so that coroutine cancellation
        // is never turned into a failure code.
        val prune = try {
            pruneExpiredTerminalAudits(now)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return@withLock IncomingCallSignalSyncResult
                .TransportFailure("CALL_SIGNAL_AUDIT_PRUNE_FAILED")
        }
        val failures = mutableListOf<String>()
        // Audits held back because the clock appears to have gone backwards are only reported, and
        // the pass still goes on.
        if (prune.retainedForClockRollback > 0) {
            failures += "CALL_SIGNAL_AUDIT_CLOCK_ROLLBACK"
        }
        var fetched = 0
        var accepted = 0
        var terminalDropped = 0
        var acknowledgementIssued = 0
        // acknowledgementIssued counts tickets that the scheduler admitted. It is reported as
        // acknowledgementsDeferred.
        var pagesConsumed = 0
        // At most four pages are fetched per pass.
        while (pagesConsumed < 4) {
            // The traversal may request fewer than limit, and the page is checked against this
            // requested value, not against limit.
            val requested = pages.requestLimit(limit)
            pages.beforeRequest()
            val page = when (
                val result = safeFetchPage(
                    cursor = pages.cursor,
                    limit = requested,
                )
            ) {
                is NetworkResult.Failure -> {
                    // A failure before any signal was fetched makes the whole pass a
                    // TransportFailure. Otherwise the code is recorded and the work done so far is
                    // returned as Processed.
                    pages.failed(result.code)
                    if (fetched == 0) {
                        return@withLock IncomingCallSignalSyncResult
                            .TransportFailure(result.code)
                    }
                    failures += result.code
                    break
                }
                is NetworkResult.Success -> result.value
            }
            // A page is accepted only if three things hold. It has at most the requested number of
            // signals. It carries a cursor only when paging is supported. A non-null next cursor
            // must come with signals and must differ from the current cursor. For example, at
            // cursor "a" an empty page with nextCursor "b" is rejected, and so is a page of
            // signals whose nextCursor is "a", which stops a pass from looping on one page.
            val pageAccepted = page.signals.size <= requested &&
                (page.pagingSupported || page.nextCursor == null) &&
                (
                    page.nextCursor == null ||
                        (page.signals.isNotEmpty() &&
                            page.nextCursor != pages.cursor)
                )
            if (!pageAccepted) {
                pages.failed("MALFORMED_PENDING_CALL_SIGNAL_PAGE")
                if (fetched == 0) {
                    return@withLock IncomingCallSignalSyncResult
                        .TransportFailure("MALFORMED_PENDING_CALL_SIGNAL_PAGE")
                }
                failures += "MALFORMED_PENDING_CALL_SIGNAL_PAGE"
                break
            }
            // fetched counts every signal on an accepted page, including those that later fail to
            // commit.
            fetched += page.signals.size
            for (signal in page.signals) {
                // A signal that throws during commit gets no ticket, so no acknowledgement is
                // scheduled for it.
                val disposition = try {
                    commitIncoming(signal)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    failures += "CALL_SIGNAL_LOCAL_PROCESSING_FAILED"
                    continue
                }
                when (disposition) {
                    is CallSignalIngressDisposition.RetryableFailure -> {
                        failures += disposition.code
                        continue
                    }

                    is CallSignalIngressDisposition.Accepted -> accepted++
                    is CallSignalIngressDisposition.TerminalDrop -> terminalDropped++
                }
                // Transport ACKs are only scheduled through tickets issued by this coordinator.
                val ticket = try {
                    // The clock is read again because time has passed since the pass began. A bad
                    // reading is thrown and caught below, which skips only this signal's ticket.
                    val createdAt = validNowOrNull() ?: error("Invalid ACK clock")
                    CallSignalAcknowledgementTicket(
                        owner = acknowledgementOwner,
                        recipient = inbox.localAddress,
                        serverEnvelopeId = signal.serverEnvelopeId,
                        createdAtEpochMillis = createdAt,
                        expiresAtEpochMillis = boundedCallAuditExpiry(
                            now = createdAt,
                            outerExpiry = signal.expiresAtEpochMillis,
                        ),
                    )
                } catch (_: Exception) {
                    failures += "CALL_SIGNAL_ACK_CLOCK_INVALID"
                    continue
                }
                // The scheduler runs while the fetch mutex is held. A non-null failureCode counts
                // as a failure, and a null one counts as an issued acknowledgement.
                val admission = scheduleAcknowledgement(ticket)
                admission.failureCode?.let { failures += it } ?: run {
                    acknowledgementIssued++
                }
            }
            // The traversal decides whether another page follows. yield lets other coroutines run
            // between pages.
            val continues = pages.processed(page)
            pagesConsumed++
            if (!continues) break
            yield()
        }
        // acknowledged is always 0 on this path, because transport acknowledgements happen later
        // through tickets.
        return@withLock IncomingCallSignalSyncResult.Processed(
            IncomingCallSignalSyncSummary(
                fetched = fetched,
                acknowledged = 0,
                acceptedDurable = accepted,
                terminalDropped = terminalDropped,
                retryableFailures = failures.toList(),
                acknowledgementsDeferred = acknowledgementIssued,
                terminalAuditsExpired = prune.retired,
            )
        )
    }

    // Any non-cancellation exception from the transport becomes the code NETWORK_IO.
    private suspend fun safeFetchPage(
        cursor: String?,
        limit: Int,
    ): NetworkResult<OpaqueCallSignalPage> =
        try {
            transport.fetchPendingPage(cursor, limit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            NetworkResult.Failure("NETWORK_IO")
        }

    // The ticket is rejected if it was minted elsewhere, if the clock is invalid, or if the clock
    // now reads earlier than the ticket's creation time. For example, created at 1000 and now at
    // 900 gives CALL_SIGNAL_ACK_CLOCK_ROLLBACK. A successful receipt must echo the same envelope
    // id, or it is treated as malformed.
    internal suspend fun sendAcknowledgement(
        ticket: CallSignalAcknowledgementTicket,
    ): NetworkResult<OpaqueCallSignalAckReceipt> {
        if (!ownsAcknowledgement(ticket)) {
            return NetworkResult.Failure("CALL_SIGNAL_ACK_WRONG_SOURCE")
        }
        val now = validNowOrNull()
            ?: return NetworkResult.Failure("CALL_SIGNAL_ACK_CLOCK_INVALID")
        if (now < ticket.createdAtEpochMillis) {
            return NetworkResult.Failure("CALL_SIGNAL_ACK_CLOCK_ROLLBACK")
        }
        return safeAck(ticket.serverEnvelopeId).let { result ->
            when {
                result !is NetworkResult.Success -> result
                result.value.serverEnvelopeId == ticket.serverEnvelopeId -> result
                else -> NetworkResult.Failure("MALFORMED_CALL_SIGNAL_ACK_RESPONSE")
            }
        }
    }

    // A foreign ticket throws IllegalArgumentException instead of returning a code. The inbox
    // cleanup runs under the serializer.
    internal suspend fun completeAcknowledgement(ticket: CallSignalAcknowledgementTicket) {
        require(ownsAcknowledgement(ticket)) { "ACK ticket belongs to another coordinator" }
        serializer.serialized {
            inbox.completeTerminalAck(ticket.serverEnvelopeId)
        }
    }

    internal suspend fun pruneExpiredTerminalAudits(
        nowEpochMillis: Long,
    ): CallTerminalAuditPrune = serializer.serialized {
        inbox.pruneExpiredTerminalAudits(nowEpochMillis)
    }

    // The identity-changed notice goes to securitySink inside the serialized block, so the sink
    // runs while the serializer is held. Other terminal-drop codes are not forwarded.
    private suspend fun commitIncoming(
        signal: IncomingOpaqueCallSignal,
    ): CallSignalIngressDisposition = serializer.serialized {
        inbox.process(signal).also { disposition ->
            if (
                disposition is CallSignalIngressDisposition.TerminalDrop &&
                disposition.code == IDENTITY_CHANGED_CODE
            ) {
                securitySink.onTerminalSecuritySignal(
                    sender = disposition.sender,
                    code = disposition.code,
                )
            }
        }
    }

    // The address must match the inbox recipient. record, contains and commit run under the
    // serializer. begin and pending call the inbox directly, without it.
    fun terminalDispositions(
        localAddress: MessagingDeviceAddress,
    ): PersistentCallTerminalDispositions {
        require(localAddress == inbox.localAddress) {
            "Terminal capability must match its authenticated inbox recipient"
        }
        return PersistentCallTerminalDispositions(
            localAddress = localAddress,
            source = this,
            record = { scope ->
                serializer.serialized {
                    IncomingCallRecordTerminal(this, scope)()
                }
            },
            contains = { scope ->
                serializer.serialized {
                    IncomingCallIsTerminal(this, scope)()
                }
            },
            begin = { scope -> inbox.beginTerminalCommit(scope) },
            commit = { attempt ->
                serializer.serialized {
                    IncomingCallCommitTerminal(this, attempt)()
                }
            },
            pending = { scope ->
                inbox.terminalCommitPending(scope)
            },
        )
    }

    internal fun outgoingWireSequenceCounter(
        localAddress: MessagingDeviceAddress,
    ): PersistentCallWireSequenceCounter {
        require(localAddress == inbox.localAddress) {
            "Call wire sequence must use the authenticated local device"
        }
        return inbox.outgoingWireSequenceCounter()
    }

    // ringingMillis must lie between 10 ms and 600000 ms. Building the store also sets the inbox's
    // invitation clock as a side effect, before the store is returned.
    internal fun invitations(
        localAddress: MessagingDeviceAddress,
        clock: CallInvitationClock,
        ringingMillis: Long = 45_000L,
    ): PersistentCallInvitationStore {
        require(localAddress == inbox.localAddress)
        require(ringingMillis in 10L..600_000L)
        inbox.configureInvitationClock(clock)
        return PersistentCallInvitationStore(
            localAddress = localAddress,
            source = this,
            clock = clock,
            prepare = { signal, reading, duration ->
                serializer.serialized {
                    IncomingCallPrepareInvitation(this, signal, reading, duration)()
                }
            },
            decide = { expected, reading ->
                serializer.serialized {
                    IncomingCallAnswerInvitation(this, expected, reading)()
                }
            },
            pending = { expected, reading ->
                serializer.serialized {
                    IncomingCallInvitationPending(this, expected, reading)()
                }
            },
            ringingMillis = ringingMillis,
        )
    }

    // This single-batch path holds no fetch mutex and uses no tickets. Each committed signal is
    // acknowledged at once, and its terminal record is cleaned up only after that acknowledgement
    // succeeds.
    suspend fun sync(limit: Int = 100): IncomingCallSignalSyncResult {
        require(limit in 1..500) { "Incoming call signal sync limit must be 1-500" }

        val signals = when (val fetched = safeFetch(limit)) {
            is NetworkResult.Success -> fetched.value
            is NetworkResult.Failure -> return IncomingCallSignalSyncResult.TransportFailure(fetched.code)
        }

        var acknowledged = 0
        var accepted = 0
        var terminalDropped = 0
        val failures = mutableListOf<String>()

        for (signal in signals) {
            val disposition = try {
                commitIncoming(signal)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failures += "CALL_SIGNAL_LOCAL_PROCESSING_FAILED"
                continue
            }

            when (disposition) {
                is CallSignalIngressDisposition.RetryableFailure -> {
                    failures += disposition.code
                    continue
                }

                is CallSignalIngressDisposition.Accepted -> accepted += 1
                is CallSignalIngressDisposition.TerminalDrop -> terminalDropped += 1
            }

            // Only Accepted and TerminalDrop signals reach this point. An acknowledgement failure
            // is recorded with a CALL_SIGNAL_ACK_ prefix and skips the cleanup.
            when (val ack = safeAck(signal.serverEnvelopeId)) {
                is NetworkResult.Failure -> {
                    failures += "CALL_SIGNAL_ACK_${ack.code}"
                    continue
                }

                is NetworkResult.Success -> acknowledged += 1
            }

            // When cleanup fails, the signal has already been counted as acknowledged. Only the
            // failure code records the leftover state.
            try {
                serializer.serialized {
                    inbox.completeTerminalAck(signal.serverEnvelopeId)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failures += "CALL_SIGNAL_TERMINAL_ACK_CLEANUP_FAILED"
            }
        }

        return IncomingCallSignalSyncResult.Processed(
            IncomingCallSignalSyncSummary(
                fetched = signals.size,
                acknowledged = acknowledged,
                acceptedDurable = accepted,
                terminalDropped = terminalDropped,
                retryableFailures = failures.toList(),
            ),
        )
    }

    // An invalid clock gives an empty list instead of an error.
    override suspend fun pendingAccepted(
        limit: Int,
    ): List<DurableIncomingCallSignal> = serializer.serialized {
        val now = validNowOrNull() ?: return@serialized emptyList()
        inbox.pendingAccepted(limit, now)
    }

    // Consuming by id needs no clock reading, unlike the overload below.
    override suspend fun consumeAccepted(
        serverEnvelopeId: String,
    ): Boolean = serializer.serialized { inbox.consumeAccepted(serverEnvelopeId) }

    // An invalid clock gives false, and the signal is left unconsumed.
    override suspend fun consumeAccepted(
        signal: DurableIncomingCallSignal,
    ): Boolean = serializer.serialized {
        val now = validNowOrNull() ?: return@serialized false
        inbox.consumeAccepted(signal, now)
    }

    // Unlike the other source methods, an invalid clock here throws IllegalStateException.
    override suspend fun pendingDeliveryBatch(
        limit: Int,
        retainedEnvelopeIds: Set<String>,
    ): DurableCallSignalDeliveryBatch = serializer.serialized {
        val now = validNowOrNull()
            ?: throw IllegalStateException("CALL_SIGNAL_CLOCK_INVALID")
        inbox.pendingDeliveryBatch(limit, retainedEnvelopeIds, now)
    }

    // An invalid clock refuses retention.
    override suspend fun retainAcceptedUntilDecision(
        signal: DurableIncomingCallSignal,
    ): CallSignalRetention = serializer.serialized {
        val now = validNowOrNull() ?: return@serialized CallSignalRetention.Refused
        inbox.retainAcceptedUntilDecision(signal, now)
    }

    override suspend fun pendingTerminalControls(
        callId: CallId,
        eligibleSenders: Set<MessagingDeviceAddress>,
        limit: Int,
    ): List<DurableIncomingCallSignal> = serializer.serialized {
        val now = validNowOrNull() ?: return@serialized emptyList()
        inbox.pendingTerminalControls(callId, eligibleSenders, limit, now)
    }

    // The frame must expire strictly after now before the inbox is asked. For example, expiry 5000
    // with now 5000 gives false.
    override suspend fun isAcceptedPending(
        signal: DurableIncomingCallSignal,
    ): Boolean = serializer.serialized {
        val now = validNowOrNull() ?: return@serialized false
        signal.frame.expiresAtEpochMillis > now &&
            inbox.isAcceptedPending(signal)
    }

    private suspend fun safeFetch(
        limit: Int,
    ): NetworkResult<List<IncomingOpaqueCallSignal>> =
        try {
            transport.fetchPending(limit)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            NetworkResult.Failure("NETWORK_IO")
        }

    // This has the same exception mapping as safeFetchPage, but for acknowledgement calls.
    private suspend fun safeAck(
        serverEnvelopeId: String,
    ): NetworkResult<OpaqueCallSignalAckReceipt> =
        try {
            transport.acknowledge(serverEnvelopeId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            NetworkResult.Failure("NETWORK_IO")
        }

    // A clock that throws, or that returns zero or a negative value, yields null. For example, a
    // reading of 0 becomes null, and the callers then fail closed.
    internal fun validNowOrNull(): Long? = try {
        nowEpochMillis().takeIf { it > 0L }
    } catch (_: Exception) {
        null
    }

    // This constant is compared against TerminalDrop codes to decide whether securitySink is
    // notified.
    private companion object {
        const val IDENTITY_CHANGED_CODE = "CALL_SIGNAL_IDENTITY_CHANGED"
    }
}
