/*
 * Cancels the scope, then suspends until its Job finishes; requires a Job.
 */
package com.taltavex.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

private suspend fun CoroutineScope.cancelAndJoin() {
    cancel()
    checkNotNull(coroutineContext[Job]).join()
}
