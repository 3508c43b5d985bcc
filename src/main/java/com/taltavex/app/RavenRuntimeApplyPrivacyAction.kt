package com.taltavex.app

import com.taltavex.core.messaging.LocalPrivacyAction
import java.util.concurrent.CancellationException

private class RavenRuntimeApplyPrivacyAction(
    private val runtime: RavenRuntime,
    private val action: LocalPrivacyAction
) {
    suspend operator fun invoke() {
        check(!runtime.closed.get()) { "RUNTIME_CLOSED" }
        checkNotNull(runtime.privacyControls).apply(action)
        if (runtime.networkReady) {
            // Presence sync is best-effort: the privacy action is already applied, and
            // cancellation is rethrown first so the broad catch can't swallow it.
            try {
                runtime.contactPresence?.sync(true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Presence sync failures are ignored.
            }
        }
    }
}
