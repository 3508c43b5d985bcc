package com.taltavex.feature.securitycenter

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.taltavex.core.messaging.LocalPrivacyAction
import com.taltavex.core.messaging.LocalPrivacyState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Approve/block/dismiss controls for a pending request. Renders three TextButtons,
 * all sharing the same [enabled] guard.
 */
internal class PeerButtons(
    private val state: LocalPrivacyState,
    private val scope: CoroutineScope,
    private val onAction: suspend (LocalPrivacyAction) -> Unit,
    private val peer: String,
    private val enabled: Boolean,
    private val busy: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) {
    /**
     * All three buttons give act the same busy and failed holders, so anything it records there is
     * shared by Approve, Block and Dismiss for this peer.
     */
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { act(state, scope, busy, failed, onAction, LocalPrivacyAction.ApproveCaller(peer)) },
            enabled = enabled,
        ) { Text("Approve") }
        // This sends the same BlockPeer action as the Block button in ApprovedCallerButtons.
        TextButton(
            onClick = { act(state, scope, busy, failed, onAction, LocalPrivacyAction.BlockPeer(peer)) },
            enabled = enabled,
        ) { Text("Block") }
        TextButton(
            onClick = { act(state, scope, busy, failed, onAction, LocalPrivacyAction.DismissRequest(peer)) },
            enabled = enabled,
        ) { Text("Dismiss") }
    }
}

/**
 * Revoke/block controls for an approved caller. Renders two TextButtons,
 * both sharing the same [enabled] guard.
 */
internal class ApprovedCallerButtons(
    private val state: LocalPrivacyState,
    private val scope: CoroutineScope,
    private val onAction: suspend (LocalPrivacyAction) -> Unit,
    private val peer: String,
    private val enabled: Boolean,
    private val busy: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
) {
    /**
     * [enabled] is a fixed constructor value and [busy] is not read here, so disabling these
     * buttons during an action depends on the caller passing a new value.
     */
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { act(state, scope, busy, failed, onAction, LocalPrivacyAction.RevokeCaller(peer)) },
            enabled = enabled,
        ) { Text("Revoke") }
        // This sends the same BlockPeer action as the Block button for pending requests in
        // PeerButtons.
        TextButton(
            onClick = { act(state, scope, busy, failed, onAction, LocalPrivacyAction.BlockPeer(peer)) },
            enabled = enabled,
        ) { Text("Block") }
    }
}

/**
 * Runs one privacy action for the peer buttons, as PrivacyControlsScreen does for its own
 * controls: nothing starts while storage is unavailable or another action runs; failed is cleared
 * at the start and set if the action throws, and busy is cleared however the action ends.
 */
internal fun act(
    state: LocalPrivacyState,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    onAction: suspend (LocalPrivacyAction) -> Unit,
    action: LocalPrivacyAction,
) {
    if (!state.storageAvailable || busy.value) return
    busy.value = true
    failed.value = false
    scope.launch {
        try {
            onAction(action)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failed.value = true
        } finally {
            busy.value = false
        }
    }
}
