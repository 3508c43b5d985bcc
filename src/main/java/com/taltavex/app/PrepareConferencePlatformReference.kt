/*
 * Exposes the owner's conference platform preparation as a callable object.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.ConferencePlatformMediaBindings

private class PrepareConferencePlatformReference(
    private val receiver: RavenCallRuntimeOwner,
) {
    /**
     * Forwards the mode unchanged and returns the owner's result, null included.
     */
    suspend operator fun invoke(mechanism: CallMediaMode): ConferencePlatformMediaBindings? =
        receiver.prepareConferencePlatform(mechanism)
}
