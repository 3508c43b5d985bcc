/*
 * Delegates message sync to the runtime, whose inbound batch result may be null.
 */
package com.taltavex.app

import com.taltavex.core.messaging.InboundBatchResult

internal suspend fun syncMessages(runtime: RavenRuntime): InboundBatchResult? = runtime.syncIncoming()
