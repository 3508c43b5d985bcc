/*
 * Fetches a runtime's inbound message batch by delegating to syncMessages.
 */
package com.taltavex.app

import com.taltavex.core.messaging.InboundBatchResult

internal suspend fun RavenApplication.syncedMessages(runtime: RavenRuntime): InboundBatchResult? = syncMessages(runtime)
