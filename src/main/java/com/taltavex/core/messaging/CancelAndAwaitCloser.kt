/*
 * Cancels the closer job, then suspends until it has fully finished.
 */
package com.taltavex.core.messaging

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

private suspend fun cancelAndAwaitCloser(closer: Job) {
    closer.cancelAndJoin()
}
