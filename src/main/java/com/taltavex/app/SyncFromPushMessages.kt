package com.taltavex.app

/**
 * Drains the message inbox and then the pending receipts for a push refresh
 * (see [syncFromPushScope]); the result reflects the message drain only.
 */
internal suspend fun syncFromPushMessages(
    runtime: RavenRuntime,
): Boolean {
    val synced = drainIncomingMessagesFromPush { syncMessages(runtime) }
    // Receipts drain even after a failed message drain, and their outcome never changes the
    // result.
    runtime.drainMessageReceipts()
    return synced
}
