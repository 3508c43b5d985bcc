/*
 * Runs a per-call ephemeral key agreement that binds the media key to exactly one remote device.
 * The factories fix the role and the admitted devices. Advertisements arrive through
 * onRemoteMediaKey, are validated and stored as copies. The key is derived as soon as both a
 * selected device and that device's advertisement exist, whichever comes second. One lock guards
 * all mutable state, and close wipes stored advertisements and closes the key and local key pair,
 * after which the methods fail or report nothing.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey

/**
 * Media-key exchange pinned to one selected remote device.
 *
 * A caller admits the responder account's devices and derives the media key only
 * once one of them has been selected.  A responder is pinned to the OFFER sender
 * from the start.  Advertisements from devices other than the selected one are
 * wiped and dropped once the key has been derived.
 */
internal class SelectedDeviceCallMediaKeyExchange private constructor(
    private val callId: CallId,
    private val localAddress: MessagingDeviceAddress,
    private val role: CallMediaKeyRole,
    admittedDevices: List<MessagingDeviceAddress>,
    initiallySelectedRemote: MessagingDeviceAddress?,
    private val localEphemeral: CallMediaEphemeralKeyPair = CallMediaEphemeralKeyPair.generate(),
) : CallMediaKeyRuntime, AutoCloseable {
    /**
     * Guards every mutable field below; each public method holds it for its whole body, and
     * onRemoteMediaKey never suspends inside the block.
     */
    private val lock = Any()
    private var closed = false
    /**
     * Set at most once per open session, by deriveSelectedIfPossibleLocked; null before derivation
     * and after close.
     */
    private var selectedMediaKey: CallMediaKey? = null
    private val admittedRemoteDevices = admittedDevices.toList()
    private val admittedSet = admittedDevices.toSet()
    /**
     * Insertion-ordered copies of remote public keys, at most one per admitted device; these
     * arrays are owned here and zero-filled whenever dropped.
     */
    private val remoteAdvertisements = linkedMapOf<MessagingDeviceAddress, ByteArray>()
    /**
     * For a caller this starts null and is set once by selectRemoteDevice; for a responder it is
     * fixed at construction.
     */
    private var selectedRemote = initiallySelectedRemote

    init {
        require(admittedRemoteDevices.isNotEmpty()) { "Media-key peer set must not be empty" }
        require(admittedRemoteDevices.size <= MAX_REMOTE_DEVICES) { "Too many media-key peer devices" }
        // Set size is compared to list size, so any repeated address, e.g. [d1, d1], fails here.
        require(admittedSet.size == admittedRemoteDevices.size) { "Duplicate media-key peer device" }
        require(admittedRemoteDevices.none { it.accountId == localAddress.accountId }) {
            "Media-key exchange cannot target the local account"
        }
        require(admittedRemoteDevices.map { it.accountId }.distinct().size == 1) {
            "Media-key peer devices must belong to one account"
        }
        // Ids must already ascend, e.g. [1, 3] passes but [3, 1] fails; the list is checked, not
        // sorted.
        require(admittedRemoteDevices.map { it.deviceId } == admittedRemoteDevices.map { it.deviceId }.sorted()) {
            "Media-key peer devices must be canonical sorted order"
        }
        require(initiallySelectedRemote == null || initiallySelectedRemote in admittedSet) {
            "Initial media-key peer selection is not admitted"
        }
        // A caller may start unselected; a responder always needs its pinned device.
        require(role == CallMediaKeyRole.CALLER || initiallySelectedRemote != null) {
            "Responder media-key exchange must be pinned to the OFFER device"
        }
    }

    fun localPublicKeyBytes(): ByteArray = synchronized(lock) {
        checkOpen()
        localEphemeral.publicKeyBytes()
    }

    fun selectedRemoteDevice(): MessagingDeviceAddress? = synchronized(lock) {
        // Returns null after close rather than throwing, unlike localPublicKeyBytes.
        if (closed) null else selectedRemote
    }

    fun isSelectedMediaKeyReady(): Boolean = synchronized(lock) {
        !closed && selectedMediaKey != null
    }

    fun selectRemoteDevice(sender: MessagingDeviceAddress): CallMediaKeySelectionResult = synchronized(lock) {
        checkOpen()
        if (role != CallMediaKeyRole.CALLER) {
            // A responder is already pinned by its OFFER.  Re-selection is an
            // idempotent state refresh for that same device, not permission
            // to pivot the call key toward a sibling.
            if (sender != selectedRemote) {
                return@synchronized CallMediaKeySelectionResult.Rejected("CALL_MEDIA_KEY_DEVICE_ALREADY_PINNED")
            }
            return@synchronized CallMediaKeySelectionResult.Selected(mediaKeyReady = selectedMediaKey != null)
        }
        if (sender !in admittedSet) return@synchronized CallMediaKeySelectionResult.Rejected("CALL_MEDIA_KEY_DEVICE_NOT_ADMITTED")
        // Choosing the same device again is accepted and just re-reports readiness; a different
        // device after one is chosen is rejected.
        val existing = selectedRemote
        if (existing != null && existing != sender) {
            return@synchronized CallMediaKeySelectionResult.Rejected("CALL_MEDIA_KEY_DEVICE_ALREADY_SELECTED")
        }
        selectedRemote = sender
        if (selectedMediaKey == null) {
            try {
                // Derives only if this device's advertisement already arrived; otherwise
                // derivation happens later in onRemoteMediaKey.
                deriveSelectedIfPossibleLocked()
            } catch (e: Exception) {
                // The selection stays set, but the failing advertisement is wiped and removed, so
                // that device may send a fresh one.
                remoteAdvertisements.remove(sender)?.fill(0)
                return@synchronized CallMediaKeySelectionResult.Rejected("CALL_MEDIA_KEY_DERIVATION_FAILED")
            }
        }
        CallMediaKeySelectionResult.Selected(mediaKeyReady = selectedMediaKey != null)
    }

    override suspend fun onRemoteMediaKey(
        sender: MessagingDeviceAddress,
        callId: CallId,
        ephemeralPublicKey: ByteArray,
    ): CallMediaKeyRuntimeResult = synchronized(lock) {
        when {
            closed -> CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_SESSION_CLOSED")
            callId != this.callId -> CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_WRONG_CALL")
            sender !in admittedSet -> CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_DEVICE_NOT_ADMITTED")
            // Before selection any admitted device may advertise; after selection only the
            // selected one.
            selectedRemote != null && sender != selectedRemote ->
                CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_WRONG_DEVICE")
            !isCanonicalCurve25519PublicKey(ephemeralPublicKey) ->
                CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_INVALID_PUBLIC_KEY")
            else -> {
                // Identical bytes resent by the same device are a no-op; different bytes are a
                // conflict.
                val existing = remoteAdvertisements[sender]
                if (existing != null) {
                    if (existing.contentEquals(ephemeralPublicKey)) {
                        return@synchronized CallMediaKeyRuntimeResult.Applied
                    }
                    // A device may not replace an advertisement it already sent.
                    return@synchronized CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_CONFLICT")
                }
                // Stored as a copy, so later changes to the caller's array do not alter the stored
                // key.
                val retained = ephemeralPublicKey.copyOf()
                remoteAdvertisements[sender] = retained
                try {
                    // For a caller with no selection yet, the advertisement is only stored;
                    // derivation waits for selectRemoteDevice.
                    if (sender == selectedRemote && selectedMediaKey == null) {
                        deriveSelectedIfPossibleLocked()
                    }
                    CallMediaKeyRuntimeResult.Applied
                } catch (e: Exception) {
                    // Remove and wipe the advertisement of the device being rejected.
                    remoteAdvertisements.remove(sender)?.fill(0)
                    CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_DERIVATION_FAILED")
                }
            }
        }
    }

    fun <T> withSelectedMediaKey(block: (ByteArray) -> T): T = synchronized(lock) {
        checkOpen()
        // Throws until derivation has happened; the key bytes are reached only through withKey,
        // called while the lock is held.
        val key = selectedMediaKey ?: throw IllegalStateException("Selected media key is not ready")
        key.withKey(block)
    }

    override fun close() {
        synchronized(lock) {
            // A second close does nothing.
            if (closed) return@synchronized
            remoteAdvertisements.values.forEach { it.fill(0) }
            remoteAdvertisements.clear()
            selectedMediaKey?.close()
            selectedMediaKey = null
            selectedRemote = null
            localEphemeral.close()
            closed = true
        }
    }

    private fun deriveSelectedIfPossibleLocked() {
        val remote = selectedRemote ?: return
        val remoteBytes = remoteAdvertisements[remote] ?: return
        // Needs both the selected device and its advertisement; if derive throws, selectedMediaKey
        // stays null and the cleanup below does not run.
        selectedMediaKey = localEphemeral.derive(callId.value, role, localAddress, remote, remoteBytes)
        // Wipe and drop advertisements from every device other than the selected one.
        val iterator = remoteAdvertisements.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key != remote) {
                entry.value.fill(0)
                iterator.remove()
            }
        }
    }

    private fun isCanonicalCurve25519PublicKey(value: ByteArray): Boolean {
        // Accept only keys that serialize back to exactly the same bytes.
        if (value.size != SERIALIZED_CURVE25519_PUBLIC_KEY_BYTES) return false
        val decoded = try {
            ECPublicKey(value)
        } catch (e: Exception) {
            return false
        }
        val canonical = try {
            decoded.serialize()
        } catch (e: Exception) {
            return false
        }
        return try {
            canonical.contentEquals(value)
        } finally {
            // The re-serialized copy is wiped whether or not it matched.
            canonical.fill(0)
        }
    }

    private fun checkOpen() {
        check(!closed) { "Media-key exchange is closed" }
    }

    companion object {
        /**
         * Caps admitted devices per exchange; the init block rejects larger lists.
         */
        private const val MAX_REMOTE_DEVICES = 64
        private const val SERIALIZED_CURVE25519_PUBLIC_KEY_BYTES = 33

        /**
         * Caller side: admits every given responder device with none selected; the list must pass
         * the init rules, such as one account and ascending ids.
         */
        fun outgoing(
            callId: CallId,
            localAddress: MessagingDeviceAddress,
            responderDevices: List<MessagingDeviceAddress>,
        ): SelectedDeviceCallMediaKeyExchange = SelectedDeviceCallMediaKeyExchange(
            callId = callId,
            localAddress = localAddress,
            role = CallMediaKeyRole.CALLER,
            admittedDevices = responderDevices,
            initiallySelectedRemote = null,
        )

        /**
         * Responder side: admits and pins only the device that sent the offer.
         */
        fun incoming(
            callId: CallId,
            localAddress: MessagingDeviceAddress,
            callerDevice: MessagingDeviceAddress,
        ): SelectedDeviceCallMediaKeyExchange = SelectedDeviceCallMediaKeyExchange(
            callId = callId,
            localAddress = localAddress,
            role = CallMediaKeyRole.RESPONDER,
            admittedDevices = listOf(callerDevice),
            initiallySelectedRemote = callerDevice,
        )
    }
}
