/*
 * Suspending callable that delegates, with no arguments, to the runtime's completeTargetDeviceLink
 * and returns its target-side result.
 */
package com.taltavex.app

import com.taltavex.core.network.DeviceLinkTargetResult

internal class CompleteTargetDeviceLinkCall(
    private val runtime: RavenRuntime,
) {
    suspend operator fun invoke(): DeviceLinkTargetResult = runtime.completeTargetDeviceLink()
}
