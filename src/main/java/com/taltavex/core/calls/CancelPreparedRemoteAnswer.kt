/*
 * Cancels the prepared coordinator operation, then each pending ICE operation in list order.
 */
package com.taltavex.core.calls

private suspend fun cancelPreparedRemoteAnswer(
    prepared: PreparedCallOperation<CallCoordinatorEventResult>,
    pendingIce: List<PreparedCallOperation<CallIceRuntimeResult>>,
) {
    prepared.cancel()
    pendingIce.forEach { it.cancel() }
}
