/*
 * Suspending callable that passes its stored ticket to the runtime's beginTargetDeviceLink and
 * returns the target-side result.
 */
package com.taltavex.app

import com.taltavex.core.network.DeviceLinkTargetResult

internal class BeginTargetDeviceLinkCall(
    private val runtime: RavenRuntime,
    private val ticket: String,
) {
    suspend operator fun invoke(): DeviceLinkTargetResult = runtime.beginTargetDeviceLink(ticket)
}
