/*
 * Suspending callable that delegates straight to the runtime's createFreshSourceDeviceLink and
 * returns its source-side result.
 */
package com.taltavex.app

import com.taltavex.core.network.DeviceLinkSourceResult

internal class CreateFreshSourceDeviceLinkCall(
    private val runtime: RavenRuntime,
) {
    suspend operator fun invoke(): DeviceLinkSourceResult = runtime.createFreshSourceDeviceLink()
}
