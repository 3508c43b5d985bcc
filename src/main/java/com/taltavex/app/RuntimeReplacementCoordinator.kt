package com.taltavex.app

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Replaces one runtime target with another.
 *
 * Drafts are handed over to the replacement, the previous target is stopped
 * and closed, and the replacement is refreshed, activated and published. On
 * failure the replacement's drafts are retained for the next attempt and both
 * targets are closed.
 */
internal class RuntimeReplacementCoordinator {
    private var retainedDrafts: RuntimeDraftOwner? = null
    private var retainedMediaDrafts: RuntimeMediaDraftOwner? = null

    suspend fun replace(
        // Claiming this reference moves close ownership out of the caller;
        // every exit path must close it or hand it to a later generation.
        current: RuntimeReplacementTarget?,
        replacement: RuntimeReplacementTarget,
        quiesce: suspend () -> Unit,
        clear: () -> Unit,
        install: () -> Unit
    ) {
        // NonCancellable keeps caller cancellation from interrupting the sequence halfway, so
        // draft handoff and closing of both targets run to completion.
        withContext(NonCancellable) {
            coroutineScope {
                var previousClose: Deferred<Result<Unit>>? = null
                try {
                    clear()
                    retainedDrafts?.let { retained ->
                        retained.handoffTo(replacement.drafts)
                        retained.close()
                        retainedDrafts = null
                    }
                    // Retained media drafts stay retained until a replacement that has a media
                    // owner arrives.
                    retainedMediaDrafts?.let { retainedMedia ->
                        replacement.mediaDrafts?.let { replacementMedia ->
                            retainedMedia.handoffTo(replacementMedia)
                            retainedMedia.close()
                            retainedMediaDrafts = null
                        }
                    }
                    current?.drafts?.handoffTo(replacement.drafts)
                    if (current?.mediaDrafts != null && replacement.mediaDrafts != null) {
                        current.mediaDrafts.handoffTo(replacement.mediaDrafts)
                    }
                    previousClose = current?.let { target ->
                        async(start = CoroutineStart.UNDISPATCHED) {
                            // runCatching keeps a close failure from cancelling the enclosing
                            // scope; the failure is rethrown at the await instead.
                            runCatching { target.close() }
                        }
                    }
                    // Stop the previous target's sync before the replacement
                    // refreshes its local state and is activated.
                    quiesce()
                    // A failed close of the previous target aborts before the replacement is
                    // refreshed or activated.
                    previousClose?.await()?.getOrThrow()
                    replacement.refreshLocalState()
                    replacement.activate()
                    install()
                } catch (cleanupOnly: Throwable) {
                    // Retain the replacement's drafts for the next attempt,
                    // then close both targets; cleanup failures other than the
                    // original one are reported alongside it.
                    retainedDrafts = replacement.drafts.retainForRecovery()
                    // Without a replacement media owner, any earlier retained media drafts are
                    // left as they are.
                    replacement.mediaDrafts?.retainForRecovery()?.let { retainedMediaDrafts = it }
                    val cleanupFailures = mutableListOf<Throwable>()
                    try {
                        // If the close was already launched, its result is awaited rather than
                        // closing twice; current.close() runs only when the failure came before
                        // the launch.
                        previousClose?.await()?.getOrThrow() ?: current?.close()
                    } catch (failure: Throwable) {
                        // A close failure rethrown by getOrThrow is the same object as
                        // cleanupOnly, so it is not reported twice.
                        if (failure !== cleanupOnly) cleanupFailures += failure
                    }
                    try {
                        replacement.close()
                    } catch (failure: Throwable) {
                        if (failure !== cleanupOnly) cleanupFailures += failure
                    }
                    if (cleanupFailures.isNotEmpty()) {
                        throw RuntimeReplacementCleanupFailure(cleanupOnly, cleanupFailures)
                    }
                    throw cleanupOnly
                }
            }
        }
    }
}
