/*
 * Suspending callable that passes its stored id to the runtime's sourceDeviceLinkStatus and
 * returns the source-side result.
 */
package com.taltavex.app

import com.taltavex.core.network.DeviceLinkSourceResult

internal class SourceDeviceLinkStatusCall(
    private val runtime: RavenRuntime,
    private val id: String,
) {
    suspend operator fun invoke(): DeviceLinkSourceResult = runtime.sourceDeviceLinkStatus(id)
}
