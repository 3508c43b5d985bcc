/*
 * Declares the backend contract for announcing content capability, fetching per-account capability
 * hints, and registering and claiming one-view content. Each suspend call reports its outcome as a
 * NetworkResult instead of returning a bare value.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.EphemeralOneViewReference
import com.taltavex.core.protocol.MessagingDeviceAddress

interface ContentPolicyApi {
    val endpoint: BackendEndpoint

    /**
     * Reports whether this instance is tied to the given session configuration.
     */
    fun isBoundTo(session: BackendSessionConfiguration): Boolean

    suspend fun announce(): NetworkResult<ContentCapabilityAnnouncement>

    suspend fun hints(accountId: String): NetworkResult<ContentCapabilityHints>

    suspend fun registerOneView(
        reference: EphemeralOneViewReference,
        recipientAccountId: String,
        expiresAtEpochMillis: Long,
    ): NetworkResult<OneViewRegistration>

    suspend fun claimOneView(
        reference: EphemeralOneViewReference,
        expectedSource: MessagingDeviceAddress,
        expiresAtEpochMillis: Long,
        nonce: OneViewClaimNonce,
    ): NetworkResult<OneViewClaimPermission>
}
