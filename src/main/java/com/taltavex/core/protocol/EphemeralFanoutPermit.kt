/*
 * Grants one local sender permission to fan an ephemeral message out to the sorted devices of one
 * account. It holds the backend, the request and a callback. assertCanPrepare checks the backend,
 * sender and policy against these before markPrepared records preparation. After invalidate(),
 * both calls fail.
 */
package com.taltavex.core.protocol

import java.util.Collections

internal class EphemeralFanoutPermit internal constructor(
    private val backend: ProtocolStateBackend,
    val messageId: String,
    val sender: MessagingDeviceAddress,
    recipients: List<MessagingDeviceAddress>,
    val request: EphemeralCapabilityPolicyRequest,
    private val validateCurrent: () -> Unit
) {
    val recipients: List<MessagingDeviceAddress> = Collections.unmodifiableList(recipients.toList())

    internal var prepared: Boolean = false
        private set
    private var active: Boolean = true

    init {
        require(RavenEphemeralProtocol.isLogicalId(messageId))
        // Uses the same rule as the capability snapshot: 1 to 256 addresses with no duplicates,
        // sorted by account and then by device.
        require(recipients.size in 1..256 &&
            recipients == recipients.distinct().sortedWith(
                compareBy(MessagingDeviceAddress::accountId)
                    .thenBy(MessagingDeviceAddress::deviceId)
            ))
        require(recipients.map { it.accountId }.distinct().size == 1)
    }

    internal fun assertCanPrepare(
        expectedBackend: ProtocolStateBackend,
        localSender: MessagingDeviceAddress,
        policy: EphemeralMessagePolicy
    ) {
        check(active && backend.usesSameStorageAs(expectedBackend) && localSender == sender) {
            "EPHEMERAL_PERMIT_NOT_CURRENT"
        }
        // For example, sentAt 1000 and expiresAt 61000 need request.ttlMillis to be 60000.
        check(policy.expiresAtEpochMillis - policy.sentAtEpochMillis ==
            request.ttlMillis)
        // A one-view reference must be present exactly when the request asks for one-view
        // delivery.
        check((policy.oneViewRef != null) == request.oneView)
        check(policy.oneViewRef == null || policy.oneViewRef.viewId == messageId)
        // The callback runs only after all local checks have passed.
        validateCurrent()
    }

    internal fun invalidate() { active = false }

    internal fun markPrepared(expectedBackend: ProtocolStateBackend) {
        check(active && backend.usesSameStorageAs(expectedBackend))
        prepared = true
    }

    /**
     * Keeps message ids and addresses out of logs.
     */
    override fun toString(): String = "EphemeralFanoutPermit([REDACTED])"
}
