/*
 * Suspending callable that delegates straight to the runtime's createSourceDeviceLink and returns
 * its source-side result.
 */
package com.taltavex.app

import com.taltavex.core.network.DeviceLinkSourceResult

internal class CreateSourceDeviceLinkCall(
    private val runtime: RavenRuntime,
) {
    suspend operator fun invoke(): DeviceLinkSourceResult = runtime.createSourceDeviceLink()
}
