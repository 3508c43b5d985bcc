/*
 * Suspending callable that delegates straight to the runtime's resumeTargetDeviceLink and returns
 * its target-side result.
 */
package com.taltavex.app

import com.taltavex.core.network.DeviceLinkTargetResult

internal class ResumeTargetDeviceLinkCall(
    private val runtime: RavenRuntime,
) {
    suspend operator fun invoke(): DeviceLinkTargetResult = runtime.resumeTargetDeviceLink()
}
