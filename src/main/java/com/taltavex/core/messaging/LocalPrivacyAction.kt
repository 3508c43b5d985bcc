/*
 * Defines the privacy edits LocalPrivacyControls.apply accepts. The three setters replace one
 * policy field, while the five peer actions carry a peer string that apply validates before it
 * changes the peer lists.
 */
package com.taltavex.core.messaging

/** A local privacy change. */
sealed interface LocalPrivacyAction {
    data class SetIncomingCalls(val audience: IncomingCallAudience) : LocalPrivacyAction
    data class SetReadReceipts(val enabled: Boolean) : LocalPrivacyAction
    data class SetPresence(val enabled: Boolean) : LocalPrivacyAction
    data class ApproveCaller(val peer: String) : LocalPrivacyAction
    data class RevokeCaller(val peer: String) : LocalPrivacyAction
    data class BlockPeer(val peer: String) : LocalPrivacyAction
    data class UnblockPeer(val peer: String) : LocalPrivacyAction
    data class DismissRequest(val peer: String) : LocalPrivacyAction
}
