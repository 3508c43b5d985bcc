package com.taltavex.app

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Refresh after a push wake. The message drain and the call drain run as sibling
 * coroutines via [async], and the result is `true` only if both report success.
 */
suspend fun syncFromPushScope(
    runtime: RavenRuntime,
    application: RavenApplication,
): Boolean = coroutineScope {
    // awaitAll waits for both drains; if either throws, the sibling is cancelled and the exception
    // propagates rather than returning false.
    listOf(
        async { syncFromPushMessages(runtime) },
        async { syncFromPushCalls(runtime, application) },
    ).awaitAll().all { it }
}
