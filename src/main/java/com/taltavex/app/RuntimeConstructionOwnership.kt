/*
 * Builds a resource on the given dispatcher while partial pieces are registered, then returns the
 * finished owner to the caller. On any failure, whatever was registered is closed on the same
 * dispatcher, shielded from cancellation. The original failure is then rethrown with the cleanup
 * errors attached, and cancellations and errors each get their own wrapper type.
 */
package com.taltavex.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun <T : Any> constructOwnedResourceOn(
    context: CoroutineDispatcher,
    close: suspend (T) -> Unit,
    construct: suspend (RuntimeConstructionResources) -> T,
): T {
    val resources = RuntimeConstructionResources()
    try {
        val owner = withContext(context) {
            val constructed = try {
                construct(resources)
            } catch (error: Throwable) {
                throw constructionFailureWithCleanup(error, emptyList())
            }
            try {
                resources.adopt(constructed, close)
            } catch (error: Throwable) {
                throw constructionFailureWithCleanup(error, emptyList())
            }
            constructed
        }
        // Drops the adopted owner and the partial pieces, so no later cleanup can close what the
        // caller now owns.
        resources.release()
        return owner
    } catch (failure: Throwable) {
        withContext(NonCancellable) {
            // Runs inside NonCancellable, so cleanup still happens when the caller was cancelled.
            val cleanup = withContext(context) { resources.closeAll() }
            throw constructionFailureWithCleanup(failure, cleanup)
        }
    }
}

private fun constructionFailureWithCleanup(
    primary: Throwable,
    additional: List<Throwable>,
): Throwable {
    // Avoids wrapping an already-wrapped failure a second time when cleanup added nothing.
    if (primary is RuntimeConstructionCleanupDiagnostic && additional.isEmpty()) return primary
    // Distinct by identity, keeping the first occurrence.
    val summary = mutableListOf<Throwable>()
    // For example, a primary with suppressed [a] and cleanup [a, b] gives a summary of [a, b].
    for (failure in primary.suppressed.toList() + additional) {
        if (failure !== primary && summary.none { it === failure }) {
            summary += failure
        }
    }
    if (summary.isEmpty()) return primary
    return when (primary) {
        is CancellationException -> RuntimeConstructionCancellationFailure(primary, summary)
        is Error -> RuntimeConstructionErrorFailure(primary, summary)
        else -> RuntimeConstructionCleanupFailure(primary, summary)
    }
}
