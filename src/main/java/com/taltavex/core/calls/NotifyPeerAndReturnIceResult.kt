/*
 * Notifies the peer via hangup, then returns the failed result.
 */
package com.taltavex.core.calls

private suspend fun notifyPeerAndReturnIceResult(
    hangup: PreparedCallHangup,
    failed: CallIceRuntimeResult,
): CallIceRuntimeResult {
    hangup.notifyPeer()
    return failed
}
