package com.taltavex.app

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * Stops intake, closes local effects, then cancels and joins the owned work.
 *
 * A failure while closing still lets the work be cancelled and joined; the first failure is
 * rethrown afterwards.
 */
internal suspend fun shutdownCallOwnedWork(
    ownerContext: CallOwnedWorkContext,
    stopIntake: () -> Unit,
    closeLocal: suspend () -> Unit,
    cancelAndJoinWork: suspend () -> Unit,
) {
    // A worker cannot cancel and join itself; reject that before closing anything.
    check(coroutineContext[CallOwnedWorkContext] !== ownerContext) { "CALL_OWNER_CANNOT_JOIN_OWN_WORKER" }
    // NonCancellable lets closing and joining finish even if the caller is cancelled.
    withContext(NonCancellable) {
        // Intake stops first so no new work starts while local effects close.
        stopIntake()
        var failure: Exception? = null
        try {
            closeLocal()
        } catch (closeFailure: Exception) {
            failure = closeFailure
        }
        try {
            // Runs even when closeLocal threw.
            cancelAndJoinWork()
        } catch (workFailure: Exception) {
            // The first failure wins; a later one is dropped.
            if (failure == null) failure = workFailure
        }
        failure?.let { throw it }
    }
}
