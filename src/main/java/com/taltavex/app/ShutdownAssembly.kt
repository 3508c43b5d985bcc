/*
 * Exposes the assembly's suspending shutdown under a private extension name.
 */
package com.taltavex.app

import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly

private suspend fun LiveWebRtcCallRuntimeAssembly.shutdownAssembly() = shutdown()
