/*
 * Drains queued hangup and reject frames for the call named by the runtime's terminal-priority
 * ticket, passing each one to the delivery coordinator's priority path. Each candidate is checked
 * against the ticket and the local address, then applied through the runtime. The runtime's result
 * is mapped to handled, retryable failure, terminal drop or no result. Counts and failure codes
 * are gathered into one summary.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DurableCallTerminalPriorityCoordinator(
    private val incoming: DurableIncomingCallSignalSource,
    private val delivery: DurableIncomingCallSignalDeliveryCoordinator,
    private val runtime: AutomaticMediaKeyCallRuntime,
    private val localAddress: MessagingDeviceAddress
) {
    /**
     * Makes concurrent drain calls run one after another, so their passes over pending signals
     * never interleave.
     */
    private val mutex = Mutex()

    suspend fun drain(limit: Int = 100): DurableCallSignalDeliverySummary = mutex.withLock {
        require(limit in 1..500)
        // Without a ticket, no candidates are fetched and an all-zero summary is returned.
        val ticket = runtime.terminalPriorityTicket()
            ?: return@withLock DurableCallSignalDeliverySummary(0, 0, 0, emptyList())
        val candidates = incoming.pendingTerminalControls(ticket.callId, ticket.eligibleSenders, limit)
        var deliveryAttempts = 0
        var consumed = 0
        var terminalDrops = 0
        val failures = mutableListOf<String>()
        for (signal in candidates) {
            val outcome = delivery.executePriority(signal) {
                // The signal's sender must match the frame's sender, and the frame must target
                // this device and the ticket's call; otherwise the handler yields null instead of
                // a result.
                if (signal.sender != signal.frame.sender ||
                    signal.frame.recipient != localAddress ||
                    signal.sender !in ticket.eligibleSenders ||
                    signal.frame.callId != ticket.callId
                ) return@executePriority null
                val reject = when (val body = signal.frame.body) {
                    is CallSignalBody.Hangup -> false
                    is CallSignalBody.Reject -> true
                    else -> return@executePriority null
                }
                when (
                    val result = try {
                        runtime.applyPriorityTerminal(
                            ticket = ticket,
                            sender = signal.sender,
                            callId = signal.frame.callId,
                            reject = reject
                        )
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so that the general catch below does not turn
                        // it into a retryable failure.
                        throw error
                    } catch (error: Exception) {
                        return@executePriority DurableCallSignalHandlingResult.RetryableFailure(
                            "CALL_RUNTIME_CONTROL_FAILED"
                        )
                    }
                ) {
                    is CallCoordinatorEventResult.Applied -> DurableCallSignalHandlingResult.Handled
                    is CallCoordinatorEventResult.Rejected -> when (result.code) {
                        "CALL_TERMINAL_PRIORITY_STALE", "CALL_TERMINAL_PRIORITY_INELIGIBLE" -> null
                        "CALL_TERMINAL_COMMIT_FAILED" ->
                            DurableCallSignalHandlingResult.RetryableFailure(result.code)
                        else -> DurableCallSignalHandlingResult.TerminalDrop(result.code)
                    }
                }
            } ?: continue
            deliveryAttempts += 1
            when (val handling = outcome.handling) {
                is DurableCallSignalHandlingResult.RetryableFailure -> {
                    failures += handling.code
                    // The first retryable failure stops the drain and leaves the later candidates
                    // unprocessed.
                    break
                }
                else -> {
                    // A signal that was handled or dropped but not consumed also stops the loop; a
                    // handled and consumed signal adds 1 attempt and 1 consumed.
                    if (!outcome.consumed) {
                        failures += "CALL_SIGNAL_CONSUME_FAILED"
                        break
                    }
                    consumed += 1
                    if (handling is DurableCallSignalHandlingResult.TerminalDrop) {
                        terminalDrops += 1
                    }
                }
            }
        }
        DurableCallSignalDeliverySummary(
            attempted = deliveryAttempts,
            consumed = consumed,
            terminalDropped = terminalDrops,
            retryableFailures = failures
        )
    }
}
