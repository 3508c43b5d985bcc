package com.taltavex.app

import com.taltavex.core.calls.CallMediaPresentation
import com.taltavex.core.calls.CallMediaPriorityGate
import com.taltavex.core.calls.ConferencePlatformMediaBindings
import com.taltavex.core.calls.LoadedCallPreparation

class RavenCallRuntimeOwner {
    @Volatile
    private var platform: RavenCallPlatformSession? = null
    private var platformMediaInterruption: CallMediaPresentation.PlatformLease? = null
    internal var platformMediaPriority: CallMediaPriorityGate.CallLease? = null
    internal var platformMediaPriorityOwner: LoadedCallPreparation<*>? = null
    @Volatile
    private var platformMediaFanout: ConferencePlatformMediaBindings? = null
    private var platformIsCurrent: (suspend () -> Boolean)? = null

    private suspend fun closePlatform() {
        val previous = platform
        val previousPriority = platformMediaPriority
        val previousInterruption = platformMediaInterruption
        val previousFanout = platformMediaFanout
        // Fields are cleared before any close runs, so a throwing close still leaves this owner
        // holding no session, leases or current check.
        platform = null
        platformMediaInterruption = null
        platformMediaFanout = null
        platformIsCurrent = null
        platformMediaPriority = null
        platformMediaPriorityOwner = null
        try {
            previous?.close()
        } finally {
            // The media leases are released even when closing the session fails.
            try {
                previousFanout?.close()
                previousInterruption?.close()
            } finally {
                // The priority lease is released last, in its own finally, so it is dropped even
                // when closing the fanout or interruption throws.
                previousPriority?.close()
            }
        }
    }
}
