package com.taltavex.app

import androidx.compose.runtime.State

internal class RavenMessageReactionHandler(
  private val runtime: RavenRuntime,
  private val id: String,
  private val runtimeState: State<RavenRuntimeState>
) {
  suspend operator fun invoke(cid: String, message: String, emoji: String?) {
    // Reactions are dropped unless cid is the open conversation and this handler's own id.
    if (ravenGraphCurrentConversation(runtimeState, runtime, cid) && cid == id) {
      runtime.setMessageReaction(cid, message, emoji)
    }
  }
}

/**
 * True while the graph still shows [runtime]: the published state is Ready with this very runtime,
 * so a conversation opened on a runtime that has since been replaced takes no reactions.
 */
private fun ravenGraphCurrentConversation(
  runtimeState: State<RavenRuntimeState>,
  runtime: RavenRuntime,
  conversationId: String,
): Boolean =
  conversationId.isNotBlank() &&
    (runtimeState.value as? RavenRuntimeState.Ready)?.runtime === runtime
