/*
 * Shows a single Unblock button for a blocked peer and passes the UnblockPeer action to the shared
 * act helper, which sets and clears the busy and failed flags.
 */
package com.taltavex.feature.securitycenter

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taltavex.core.messaging.LocalPrivacyAction
import com.taltavex.core.messaging.LocalPrivacyState
import kotlinx.coroutines.CoroutineScope

/**
 * Unblock control for a blocked peer. Renders a TextButton that dispatches
 * [LocalPrivacyAction.UnblockPeer] for [peer], honouring the [enabled] guard.
 */
internal class UnblockPeerButton(
    private val state: LocalPrivacyState,
    private val scope: CoroutineScope,
    private val onAction: suspend (LocalPrivacyAction) -> Unit,
    private val peer: String,
    private val enabled: Boolean,
    private val busy: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) {
    /**
     * Because this is an operator invoke, an instance is drawn by calling it like a function, as
     * in UnblockPeerButton(...)().
     */
    @Composable
    operator fun invoke() {
        // The enabled flag only controls whether the button can be tapped. act separately ignores
        // clicks while storage is unavailable or another action holds busy.
        TextButton(
            onClick = { act(state, scope, busy, failed, onAction, LocalPrivacyAction.UnblockPeer(peer)) },
            enabled = enabled,
        ) { Text("Unblock") }
    }
}
