/*
 * Sends a call's media-key advertisement to a peer's devices only after re-checking the peer's
 * directory entry and trust, and keeps a live trust snapshot for the single call it currently
 * tracks. beginCall installs a fresh context and clears the snapshot. Every later step compares
 * its context with activeContext under contextLock and fails as stale once a newer call or forget
 * has replaced it. Outgoing and incoming sends run revalidate, buildTrustContext and
 * dispatchAndPublish in that order, and prepareIncomingTrust runs the same checks without sending.
 * trustContextFor reads the stored snapshot back by call id.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.network.RecipientDeviceKeyBundle
import com.taltavex.core.protocol.MessagingAccountId
import com.taltavex.core.protocol.MessagingDeviceAddress

import java.util.concurrent.CancellationException

/**
 * When selectedRemoteDevice is non-null, incoming offers must come from that address and outgoing
 * keys go only to it; when null, outgoing keys go to every revalidated device.
 */
class RevalidatingCallMediaKeyAdvertisementTransport(
    private val directoryLookup: CallDirectoryLookup,
    private val trustGate: CallSetupTrustGate,
    private val wireSignaling: CallWireSignalingRuntime,
    private val selectedRemoteDevice: MessagingDeviceAddress? = null
) : CallMediaKeyAdvertisementTransport, LiveCallTrustContextSource {
    /**
     * Guards activeContext and liveTrustContext together; the blocks under it make no suspend
     * calls, so lookups and sends run unlocked and are re-checked afterwards.
     */
    private val contextLock = Any()
    private var activeContext: CallMediaKeyAdvertisementContext? = null
    private var liveTrustContext: LiveCallTrustContext? = null

    /**
     * Installing a new context displaces the previous call, so that call's in-flight operations
     * fail as stale at their next check, and its snapshot is dropped.
     */
    override fun beginCall(callId: CallId): CallMediaKeyAdvertisementContext =
        CallMediaKeyAdvertisementContext(callId).also { context ->
            synchronized(contextLock) {
                activeContext = context
                liveTrustContext = null
            }
        }

    override suspend fun prepareIncomingTrust(
        context: CallMediaKeyAdvertisementContext,
        offerSender: MessagingDeviceAddress,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel
    ): IncomingCallTrustPreparationResult {
        // Checked before any lookup so a displaced call does no directory or trust work.
        if (!isCurrent(context)) return IncomingCallTrustPreparationResult.Failed("CALL_OPERATION_STALE")
        if (
            selectedRemoteDevice != null &&
            offerSender != selectedRemoteDevice
        ) {
            return IncomingCallTrustPreparationResult.Failed("CALL_SELECTED_DEVICE_SCOPE_MISMATCH")
        }
        // Returns null for every rejection inside revalidate, so all of them surface as the same
        // failure code.
        val ready = revalidate(
            peerAccountId = offerSender.accountId.value,
            admittedDeviceIds = admittedDeviceIds,
            admittedTrust = admittedTrust
        ) ?: return IncomingCallTrustPreparationResult.Failed("CALL_MEDIA_KEY_PEER_REVALIDATION_FAILED")
        // Matching ids is not enough: the exact sender address must be among the returned devices,
        // e.g. an offer from device 3 fails when the directory lists [1, 2].
        if (ready.devices.none { it.address == offerSender }) {
            return IncomingCallTrustPreparationResult.Failed("CALL_MEDIA_KEY_OFFER_DEVICE_CHANGED")
        }
        val snapshot = buildTrustContext(
            callId = context.callId,
            peerAccountId = offerSender.accountId.value,
            admittedDeviceIds = admittedDeviceIds,
            admittedTrust = admittedTrust,
            ready = ready
        ) ?: return IncomingCallTrustPreparationResult.Failed("CALL_LIVE_TRUST_CONTEXT_CAPTURE_FAILED")
        // Re-checked because revalidate suspended; without it, a snapshot from a displaced call
        // could overwrite the state of the call that replaced it.
        return synchronized(contextLock) {
            if (activeContext != context) {
                IncomingCallTrustPreparationResult.Failed("CALL_OPERATION_STALE")
            } else {
                liveTrustContext = snapshot
                IncomingCallTrustPreparationResult.Ready
            }
        }
    }

    /**
     * Calls beginCall first, so using this overload displaces whatever call was active.
     */
    override suspend fun sendOutgoing(
        callId: CallId,
        peerAccountId: String,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel,
        advertisement: CallSignalBody.MediaKeyAdvertisement
    ): AutomaticMediaKeyDispatchResult =
        sendOutgoing(
            context = beginCall(callId),
            peerAccountId = peerAccountId,
            admittedDeviceIds = admittedDeviceIds,
            admittedTrust = admittedTrust,
            advertisement = advertisement
        )

    override suspend fun sendOutgoing(
        context: CallMediaKeyAdvertisementContext,
        peerAccountId: String,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel,
        advertisement: CallSignalBody.MediaKeyAdvertisement
    ): AutomaticMediaKeyDispatchResult {
        if (!isCurrent(context)) return staleDispatch()
        val ready = revalidate(
            peerAccountId = peerAccountId,
            admittedDeviceIds = admittedDeviceIds,
            admittedTrust = admittedTrust
        ) ?: return AutomaticMediaKeyDispatchResult.Failed(
            code = "CALL_MEDIA_KEY_PEER_REVALIDATION_FAILED",
            retryable = false
        )
        val snapshot = buildTrustContext(
            callId = context.callId,
            peerAccountId = peerAccountId,
            admittedDeviceIds = admittedDeviceIds,
            admittedTrust = admittedTrust,
            ready = ready
        ) ?: return AutomaticMediaKeyDispatchResult.Failed(
            code = "CALL_LIVE_TRUST_CONTEXT_CAPTURE_FAILED",
            retryable = false
        )
        // When a remote device is selected, only that device receives the key.
        val recipients =
            if (selectedRemoteDevice == null) ready.devices
            else ready.devices.filter { it.address == selectedRemoteDevice }
        // Happens when the selected device is not among the revalidated devices, e.g. selected
        // device 4 while the directory lists [1, 2].
        if (recipients.isEmpty()) {
            return AutomaticMediaKeyDispatchResult.Failed(
                code = "CALL_SELECTED_DEVICE_NOT_ACTIVE",
                retryable = false
            )
        }
        return dispatchAndPublish(context, recipients, advertisement, snapshot)
    }

    override suspend fun sendIncoming(
        callId: CallId,
        offerSender: MessagingDeviceAddress,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel,
        advertisement: CallSignalBody.MediaKeyAdvertisement
    ): AutomaticMediaKeyDispatchResult =
        sendIncoming(
            context = beginCall(callId),
            offerSender = offerSender,
            admittedDeviceIds = admittedDeviceIds,
            admittedTrust = admittedTrust,
            advertisement = advertisement
        )

    override suspend fun sendIncoming(
        context: CallMediaKeyAdvertisementContext,
        offerSender: MessagingDeviceAddress,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel,
        advertisement: CallSignalBody.MediaKeyAdvertisement
    ): AutomaticMediaKeyDispatchResult {
        // The incoming path makes the same stale, scope, revalidation and capture checks as
        // prepareIncomingTrust, then sends.
        if (!isCurrent(context)) return staleDispatch()
        if (
            selectedRemoteDevice != null &&
            offerSender != selectedRemoteDevice
        ) {
            return AutomaticMediaKeyDispatchResult.Failed(
                code = "CALL_SELECTED_DEVICE_SCOPE_MISMATCH",
                retryable = false
            )
        }
        val ready = revalidate(
            peerAccountId = offerSender.accountId.value,
            admittedDeviceIds = admittedDeviceIds,
            admittedTrust = admittedTrust
        ) ?: return AutomaticMediaKeyDispatchResult.Failed(
            code = "CALL_MEDIA_KEY_PEER_REVALIDATION_FAILED",
            retryable = false
        )
        // Only the device that sent the offer receives the key, not every admitted device.
        val recipient = ready.devices.firstOrNull { it.address == offerSender }
            ?: return AutomaticMediaKeyDispatchResult.Failed(
                code = "CALL_MEDIA_KEY_OFFER_DEVICE_CHANGED",
                retryable = false
            )
        val snapshot = buildTrustContext(
            callId = context.callId,
            peerAccountId = offerSender.accountId.value,
            admittedDeviceIds = admittedDeviceIds,
            admittedTrust = admittedTrust,
            ready = ready
        ) ?: return AutomaticMediaKeyDispatchResult.Failed(
            code = "CALL_LIVE_TRUST_CONTEXT_CAPTURE_FAILED",
            retryable = false
        )
        return dispatchAndPublish(context, listOf(recipient), advertisement, snapshot)
    }

    override fun forget(callId: CallId) {
        // The context is read under the lock and forgotten afterwards; if another call begins in
        // between, forget(current) does nothing because it no longer matches.
        val current = synchronized(contextLock) { activeContext?.takeIf { it.callId == callId } }
        if (current != null) forget(current)
    }

    override fun forget(context: CallMediaKeyAdvertisementContext) {
        synchronized(contextLock) {
            if (activeContext == context) {
                activeContext = null
                liveTrustContext = null
                // Signaling state is forgotten only for the active context, so forgetting a stale
                // context leaves the newer call's signaling intact.
                wireSignaling.forget(context.callId)
            }
        }
    }

    /**
     * Yields null when no snapshot is stored or it belongs to a different call id.
     */
    override fun trustContextFor(callId: CallId): LiveCallTrustContext? =
        synchronized(contextLock) { liveTrustContext?.takeIf { it.callId == callId } }

    // Admitted device ids must be sorted and distinct, and must still match the
    // peer's current directory entry before trust is re-authorized.
    private suspend fun revalidate(
        peerAccountId: String,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel
    ): RecipientDeviceBundleLookupResult.Ready? {
        // An empty admission is always rejected, even if the directory also has no devices.
        if (admittedDeviceIds.isEmpty()) return null
        val expectedDeviceIds = admittedDeviceIds
            .distinct()
            .sorted()
        // Because sorted distinct input is unchanged by distinct().sorted(), e.g. [2, 1] becomes
        // [1, 2] and [1, 1, 2] becomes [1, 2], both unequal to their inputs and so rejected.
        if (expectedDeviceIds != admittedDeviceIds) return null
        val lookup = safeDirectoryLookup(peerAccountId)
        val ready = when (lookup) {
            is RecipientDeviceBundleLookupResult.Ready -> lookup
            // NoActiveDevices and lookup failures both return null, so callers cannot tell them
            // apart.
            RecipientDeviceBundleLookupResult.NoActiveDevices,
            is RecipientDeviceBundleLookupResult.Failure -> return null
        }
        val currentDeviceIds = ready.devices.map { it.address.deviceId }
        // Compared in directory order, so admitted [1, 2] fails against a directory listing [1, 2,
        // 3] (device added) or [2, 1].
        if (currentDeviceIds != expectedDeviceIds) return null
        return when (val trust = safeTrustAuthorize(peerAccountId, ready)) {
            is CallSetupTrustResult.Allowed -> {
                // A call admitted at VERIFIED_EXACT requires the gate to still report
                // VERIFIED_EXACT; any lower admitted level accepts any Allowed result.
                if (
                    admittedTrust == CallPeerTrustLevel.VERIFIED_EXACT &&
                    trust.trustLevel != CallPeerTrustLevel.VERIFIED_EXACT
                ) {
                    null
                } else {
                    ready
                }
            }
            is CallSetupTrustResult.Rejected -> null
        }
    }

    private fun buildTrustContext(
        callId: CallId,
        peerAccountId: String,
        admittedDeviceIds: List<Int>,
        admittedTrust: CallPeerTrustLevel,
        ready: RecipientDeviceBundleLookupResult.Ready
    ): LiveCallTrustContext? =
        try {
            // The binding records the device set that was just revalidated, tying the snapshot to
            // that directory state.
            LiveCallTrustContext(
                callId = callId,
                peerAccountId = MessagingAccountId(peerAccountId),
                admittedDeviceIds = admittedDeviceIds.toList(),
                admittedTrust = admittedTrust,
                binding = CallPeerDeviceSetBinding.capture(
                    peerAccountId = peerAccountId,
                    devices = ready.devices
                )
            )
        } catch (e: Exception) {
            // Any exception while building the snapshot becomes null, which callers report as
            // CALL_LIVE_TRUST_CONTEXT_CAPTURE_FAILED.
            null
        }

    private suspend fun dispatchAndPublish(
        context: CallMediaKeyAdvertisementContext,
        recipients: List<RecipientDeviceKeyBundle>,
        advertisement: CallSignalBody.MediaKeyAdvertisement,
        trustContext: LiveCallTrustContext
    ): AutomaticMediaKeyDispatchResult {
        // Checked again because revalidation suspended; a displaced call sends nothing.
        if (!isCurrent(context)) return staleDispatch()
        val result = when (
            val dispatch = wireSignaling.sendMediaKey(context.callId, recipients, advertisement)
        ) {
            // A wire failure keeps its own code but is always marked non-retryable.
            OutboundCallSignalDispatchResult.Sent -> AutomaticMediaKeyDispatchResult.Sent
            is OutboundCallSignalDispatchResult.Failed -> AutomaticMediaKeyDispatchResult.Failed(
                code = dispatch.code,
                retryable = false
            )
        }
        // The trust context is published only if the call is still current and the key was sent.
        return synchronized(contextLock) {
            if (activeContext != context) {
                // Even when the key was already sent, a call displaced during sending reports
                // stale and publishes nothing.
                staleDispatch()
            } else {
                // A failed send clears the snapshot, including one stored earlier for this context
                // by prepareIncomingTrust.
                liveTrustContext = trustContext.takeIf {
                    result is AutomaticMediaKeyDispatchResult.Sent
                }
                result
            }
        }
    }

    private fun isCurrent(context: CallMediaKeyAdvertisementContext): Boolean =
        synchronized(contextLock) { activeContext == context }

    /**
     * Shared by every stale check in the send paths, so they all report one code.
     */
    private fun staleDispatch(): AutomaticMediaKeyDispatchResult.Failed =
        AutomaticMediaKeyDispatchResult.Failed(
            code = "CALL_MEDIA_KEY_DISPATCH_STALE",
            retryable = false
        )

    private suspend fun safeDirectoryLookup(
        peerAccountId: String
    ): RecipientDeviceBundleLookupResult = try {
        directoryLookup.load(peerAccountId)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels instead of the lookup being
        // reported as failed.
        throw error
    } catch (e: Exception) {
        // Other exceptions become a non-permanent Failure, which revalidate turns into null.
        RecipientDeviceBundleLookupResult.Failure(
            code = "DIRECTORY_LOOKUP_FAILED",
            permanent = false
        )
    }

    private suspend fun safeTrustAuthorize(
        peerAccountId: String,
        ready: RecipientDeviceBundleLookupResult.Ready
    ): CallSetupTrustResult = try {
        trustGate.authorize(
            peerAccountId = peerAccountId,
            devices = ready.devices,
            directoryRevision = ready.directoryRevision
        )
    } catch (error: CancellationException) {
        // Rethrown for the same reason as in safeDirectoryLookup.
        throw error
    } catch (e: Exception) {
        // A thrown gate error counts as a rejection, so revalidation fails rather than allowing
        // the call.
        CallSetupTrustResult.Rejected(
            code = "TRUST_AUTHORIZATION_FAILED",
            permanent = false
        )
    }
}
