package com.taltavex.app

import kotlinx.coroutines.awaitCancellation

private suspend fun observeUntilCancelled(
    operations: CallUiOperationOwner
    ) {
    // Observation stays open until cancellation, then use closes it.
    operations.observe().use {
        awaitCancellation()
    }
}
