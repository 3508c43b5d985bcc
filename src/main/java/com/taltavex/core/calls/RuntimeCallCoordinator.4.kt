package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeCallCoordinator : OutgoingCallControlRuntime, IncomingCallOfferRuntime, CallIceRuntime {
    private var preparation: PreparationTicket? = null
    private val mutex = Mutex()

    private enum class PreparationKind {
        OUTGOING,
        OFFER,
        ACCEPT,
        ANSWER,
    }

    // Reserved preparation flow: looks up the recipient directory, authorizes trust under the mutex,
    // acquires turn credentials if the ticket is still current, stores the loaded inputs on the ticket
    // and builds the loaded preparation. Any failure after the lookup closes the inputs and cancels the ticket.
    private fun <T> reservedPreparation(
        ticket: PreparationTicket,
        needsTurn: Boolean,
        needsPlatform: Boolean,
        stale: (CallState) -> T,
        commit: suspend (PreparationInputs, (PreparedCallOperation<T>) -> Unit) -> T,
    ): CallPreparation<T> = CallPreparation(
        snapshot = ticket.snapshot,
        loadExternalInputs = {
            val lookup = safeDirectoryLookup(checkNotNull(ticket.snapshot.peerAccountId))
            val recipient = if (lookup is RecipientDeviceBundleLookupResult.Ready) freezeDirectory(lookup) else lookup
            var inputs: PreparationInputs? = null
            try {
                val preliminarySender = if (needsTurn && recipient is RecipientDeviceBundleLookupResult.Ready) mutex.withLock {
                    when {
                        // A stale ticket yields null, so no TURN request is made and the
                        // preparation is not ready.
                        !isPreparationCurrent(ticket) -> null
                        ticket.kind != PreparationKind.OFFER ->
                            safeTrustAuthorize(checkNotNull(ticket.snapshot.peerAccountId), recipient)
                        // An offer is only authorized when its sender matches one of the
                        // recipient's listed device addresses. Any other sender is rejected
                        // without consulting trust.
                        recipient.devices.any { it.address == ticket.sender } ->
                            safeTrustAuthorize(checkNotNull(ticket.snapshot.peerAccountId), recipient)
                        else -> CallSetupTrustResult.Rejected("CALL_OFFER_SENDER_NOT_ACTIVE", true)
                    }
                } else null
                // The lock only covers the currency check, and TURN is acquired outside it.
                // Credentials are skipped unless trust was allowed.
                val turn = if (needsTurn && preliminarySender is CallSetupTrustResult.Allowed && mutex.withLock { isPreparationCurrent(ticket) }) {
                    safeAcquireTurn(checkNotNull(ticket.snapshot.callId))
                } else null
                val loaded = PreparationInputs(recipient, turn, preliminarySender)
                // Recorded before storing so the catch can close them if storing or building
                // fails.
                inputs = loaded
                // Stored inputs belong to the ticket. If another preparation replaced this ticket
                // meanwhile, nothing else holds them, so they are closed here.
                mutex.withLock { if (isPreparationCurrent(ticket)) ticket.inputs = loaded else loaded.close() }
                LoadedCallPreparation(
                    ready = needsPlatform &&
                        recipient is RecipientDeviceBundleLookupResult.Ready &&
                        (!needsTurn || turn is TurnCredentialAcquireResult.Ready),
                    release = { releasePreparation(ticket) },
                    commit = { commitPreparation(ticket, loaded, stale, commit) },
                    releaseLocalCleanup = { abandonPreparation(ticket) },
                )
            } catch (failure: Throwable) {
                inputs?.close()
                cancelPreparation(ticket)
                throw failure
            }
        },
        cancel = { cancelPreparation(ticket) },
    )

}
