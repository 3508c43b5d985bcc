package com.taltavex.app

import com.taltavex.core.network.DeviceLinkConfirmation
import com.taltavex.core.network.DeviceLinkSourceResult

/**
 * Throws IllegalStateException when confirmation is null, so approval never proceeds without a
 * target key.
 */
internal suspend fun approveSourceDeviceLink(
    runtime: RavenRuntime,
    id: String,
    confirmation: DeviceLinkConfirmation?,
): DeviceLinkSourceResult {
    // Approval is bound to the target public-key digest from the confirmation.
    val targetKey = checkNotNull(confirmation).targetPublicKeySha256
    return runtime.approveSourceDeviceLink(id, targetKey)
}
