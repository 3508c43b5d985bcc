/*
 * Waits for the next wakeup; a closed channel yields a closed result rather than an exception.
 */
package com.taltavex.core.calls

import kotlinx.coroutines.channels.ChannelResult

internal suspend fun OwnedCallAcknowledgementWorker.receiveWakeup(): ChannelResult<Unit> =
    wakeups.receiveCatching()
