package com.taltavex.core.messaging

import java.util.Collections

/**
 * Immutable set of admitted recipients for one peer account at a given directory revision.
 */
class AdmittedEphemeralRecipientSnapshot(
    val peerAccountId: String,
    val directoryRevision: String,
    recipients: List<AdmittedEphemeralRecipientIdentity>,
    internal val isInAdmissionScope: () -> Boolean
) {
    /**
     * Copied before wrapping, so later changes to the caller's list never show here.
     */
    val recipients: List<AdmittedEphemeralRecipientIdentity> =
        Collections.unmodifiableList(recipients.toList())

    /**
     * Keeps the account, revision and recipients out of logs.
     */
    override fun toString(): String = "AdmittedEphemeralRecipientSnapshot([REDACTED])"
}
