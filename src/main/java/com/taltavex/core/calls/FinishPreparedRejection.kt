/*
 * Completes the prepared operation before returning the given rejected result unchanged.
 */
package com.taltavex.core.calls

private suspend fun finishPreparedRejection(
    prepared: PreparedCallOperation<CallCoordinatorEventResult>,
    rejected: CallCoordinatorEventResult,
):
    CallCoordinatorEventResult {
    prepared.complete()
    return rejected
}
