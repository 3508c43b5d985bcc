/*
 * Suspending callable that forwards its stored id to the runtime's abortSourceDeviceLink and
 * returns the source-side result.
 */
package com.taltavex.app

import com.taltavex.core.network.DeviceLinkSourceResult

internal class AbortSourceDeviceLinkCall(
    private val runtime: RavenRuntime,
    private val id: String,
) {
    suspend operator fun invoke(): DeviceLinkSourceResult = runtime.abortSourceDeviceLink(id)
}
