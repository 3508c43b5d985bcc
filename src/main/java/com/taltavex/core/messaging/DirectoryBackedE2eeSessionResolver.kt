/*
 * Resolves which of a peer's devices can receive end-to-end encrypted messages, by loading the
 * peer's active device bundles from a directory and making sure each device has a usable session
 * in the outbox. The directory is queried first, outside the serializer. The optional trust gate,
 * the per-device session checks or setup, and the caller's block then all run inside one
 * `serializer.serialized` call. Failures surface as `RecipientSessionResolutionException` with a
 * code and a permanence flag, and an identity-change failure also fires the `identityChanged`
 * callback before it is rethrown.
 */
package com.taltavex.core.messaging

import com.taltavex.core.network.DefaultE2eeDeviceDirectoryRepository
import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import com.taltavex.core.protocol.ExistingE2eeSessionState
import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.SessionEstablishmentResult
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import java.util.concurrent.CancellationException

internal class DirectoryBackedE2eeSessionResolver private constructor(
    private val directoryRepository: DefaultE2eeDeviceDirectoryRepository,
    private val outbox: TransactionalE2eeOutbox,
    private val trustGate: RecipientDeviceSetTrustGate?,
    private val serializer: MessagingProtocolSerializer,
    private val identityChanged: suspend (String) -> Unit,
) : EphemeralRecipientSessionResolver {
    /**
     * Builds a resolver with no trust gate, the `CallerSerializedMessagingProtocol` serializer and
     * a no-op identity-change callback.
     */
    constructor(
        directoryRepository: DefaultE2eeDeviceDirectoryRepository,
        outbox: TransactionalE2eeOutbox,
    ) : this(directoryRepository, outbox, null, CallerSerializedMessagingProtocol, {})

    /**
     * Requires a non-null gate. The trailing `Unit` parameter gives this constructor a JVM
     * signature distinct from the primary one, because the nullability of `trustGate` alone does
     * not change the erased signature.
     */
    constructor(
        directoryRepository: DefaultE2eeDeviceDirectoryRepository,
        outbox: TransactionalE2eeOutbox,
        trustGate: RecipientDeviceSetTrustGate,
        serializer: MessagingProtocolSerializer = CallerSerializedMessagingProtocol,
        identityChanged: suspend (String) -> Unit = {},
        internalMarker: Unit = Unit,
    ) : this(
        directoryRepository,
        outbox,
        // Nullable argument type selects the private primary constructor.
        trustGate as RecipientDeviceSetTrustGate?,
        serializer,
        identityChanged,
    )

    override suspend fun readyDevices(peerAccountId: String): List<MessagingDeviceAddress> =
        withReadyDevices(peerAccountId) { it }

    /**
     * Passes only the ready addresses to `block` and drops the directory revision.
     */
    override suspend fun <T> withReadyDevices(
        peerAccountId: String,
        block: (List<MessagingDeviceAddress>) -> T,
    ): T = withResolvedAdmission(peerAccountId) { ready, _ -> block(ready) }

    /**
     * Unlike `withReadyDevices`, this requires a directory revision and at least one ready device.
     * It also requires a stored remote identity hash for each device, so a `NoActiveDevices`
     * lookup fails here instead of yielding an empty snapshot.
     */
    override suspend fun <T> withAdmittedRecipientSnapshot(
        peerAccountId: String,
        block: (AdmittedEphemeralRecipientSnapshot) -> T,
    ): T = withResolvedAdmission(peerAccountId) { ready, revision ->
        val directoryRevision = revision
            ?: throw RecipientSessionResolutionException("EPHEMERAL_DIRECTORY_UNAVAILABLE", false)
        if (ready.isEmpty()) {
            throw RecipientSessionResolutionException("EPHEMERAL_DIRECTORY_UNAVAILABLE", false)
        }
        val recipientDevices = ready.map { address ->
            val signalSessionIdentitySha256 = outbox.remoteSignalIdentitySha256(address)
                ?: throw RecipientSessionResolutionException("LOCAL_SESSION_IDENTITY_INCOMPLETE", true)
            AdmittedEphemeralRecipientIdentity(address, signalSessionIdentitySha256)
        }
        // The snapshot's validity check reports true only while `block` is running, and only on
        // the thread that created it. Once the `finally` clears `active`, a snapshot kept past the
        // block reports itself inactive.
        var active = true
        val owner = Thread.currentThread()
        try {
            val snapshot = AdmittedEphemeralRecipientSnapshot(
                peerAccountId,
                directoryRevision,
                recipientDevices,
                { active && Thread.currentThread() == owner },
            )
            block(snapshot)
        } finally {
            active = false
        }
    }

    private suspend fun <T> withResolvedAdmission(
        peerAccountId: String,
        block: (List<MessagingDeviceAddress>, String?) -> T,
    ): T {
        // `CancellationException` is rethrown as is, so coroutine cancellation is not turned into
        // a `DEVICE_DIRECTORY_FAILED` error.
        val lookup = try {
            directoryRepository.loadActiveDeviceBundles(peerAccountId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw RecipientSessionResolutionException("DEVICE_DIRECTORY_FAILED", false, error)
        }
        // The serializer wraps the gate, the session checks, the caller's block and the
        // identity-change callback together.
        return serializer.serialized {
            try {
                val ready = when (lookup) {
                    RecipientDeviceBundleLookupResult.NoActiveDevices -> emptyList()
                    is RecipientDeviceBundleLookupResult.Failure ->
                        throw RecipientSessionResolutionException(lookup.code, lookup.permanent)
                    is RecipientDeviceBundleLookupResult.Ready -> {
                        // The gate runs before any outbox call, so a `Reject` stops resolution
                        // before any session is checked or established.
                        trustGate?.let { gate ->
                            when (
                                val decision = gate.evaluate(
                                    peerAccountId,
                                    lookup.devices,
                                    lookup.directoryRevision.orEmpty(),
                                )
                            ) {
                                RecipientDeviceSetTrustDecision.Proceed -> Unit
                                is RecipientDeviceSetTrustDecision.Reject ->
                                    throw RecipientSessionResolutionException(decision.code, decision.permanent)
                            }
                        }
                        // Devices are processed in directory order, and the first exception aborts
                        // the whole map, so no partial list ever reaches `block`.
                        lookup.devices.map { remote ->
                            when (outbox.existingSessionState(remote.address, remote.bundle)) {
                                ExistingE2eeSessionState.Ready -> remote.address
                                ExistingE2eeSessionState.IdentityChanged ->
                                    throw RecipientSessionResolutionException("RECIPIENT_IDENTITY_CHANGED", true)
                                ExistingE2eeSessionState.IncompleteIdentityState ->
                                    throw RecipientSessionResolutionException("LOCAL_SESSION_IDENTITY_INCOMPLETE", true)
                                // A device with no session gets one established from its bundle.
                                // Only a `Ready` result admits the device.
                                ExistingE2eeSessionState.Missing -> when (outbox.establishSession(remote.address, remote.bundle)) {
                                    SessionEstablishmentResult.Ready -> remote.address
                                    SessionEstablishmentResult.IdentityChanged ->
                                        throw RecipientSessionResolutionException("RECIPIENT_IDENTITY_CHANGED", true)
                                    is SessionEstablishmentResult.Rejected ->
                                        throw RecipientSessionResolutionException("SESSION_ESTABLISHMENT_REJECTED", false)
                                }
                            }
                        }
                    }
                }
                // The revision is passed only for a `Ready` lookup. After `NoActiveDevices` it is
                // null, which makes `withAdmittedRecipientSnapshot` fail.
                block(ready, (lookup as? RecipientDeviceBundleLookupResult.Ready)?.directoryRevision)
            } catch (failure: RecipientSessionResolutionException) {
                // The callback also fires when `block` itself throws this code. Every other
                // failure is rethrown without a callback.
                if (failure.code == "RECIPIENT_IDENTITY_CHANGED") {
                    identityChanged(peerAccountId)
                }
                throw failure
            }
        }
    }
}
