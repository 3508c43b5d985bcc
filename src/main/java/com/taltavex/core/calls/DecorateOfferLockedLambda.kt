package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

internal class DecorateOfferLockedLambda(
    private val lower: PreparedCallOperation<IncomingCallOfferResult>,
    private val runtime: AutomaticMediaKeyCallRuntime,
    private val token: AutomaticMediaKeyCallRuntime.LiveToken,
    private val sender: MessagingDeviceAddress,
    private val callId: String,
    private val ringing: IncomingCallOfferResult,
    private val advertisement: CallSignalBody.MediaKeyAdvertisement,
) {
    suspend operator fun invoke(): IncomingCallOfferResult {
        // A failed completion rejects the offer right away, without the cleanup below.
        val completed = try { lower.complete() } catch (cause: CancellationException) {
            // Cancellation is rethrown so it propagates instead of becoming a rejection.
            throw cause
        } catch (e: Exception) { return runtime.mutex.withLock { IncomingCallOfferResult.Rejected("CALL_OFFER_COMPLETION_FAILED", true, runtime.failCurrentLocked(token)) } }
        if (completed !is IncomingCallOfferResult.Ringing) { runtime.guardedCleanup(token); return completed }
        // A superseded token gets a stale-offer answer before any advertisement is sent.
        if (!runtime.tokenCurrent(token)) return runtime.staleOffer(sender, callId)
        val sent = runtime.safeAdvertisement { DecorateOfferLockedSentLambda(runtime, token, sender, ringing, advertisement)() }
        return runtime.mutex.withLock {
            // The token can go stale during sending, so it is rechecked under the lock.
            if (!runtime.isCurrentLocked(token)) return@withLock runtime.staleOfferLocked(sender, callId)
            // Only a sent advertisement marks the call ready; a failed send rejects with its code.
            when (sent) { AutomaticMediaKeyDispatchResult.Sent -> { runtime.readyLocked(token); completed }; is AutomaticMediaKeyDispatchResult.Failed -> IncomingCallOfferResult.Rejected(sent.code, true, runtime.failCurrentLocked(token)) }
        }
    }
}
