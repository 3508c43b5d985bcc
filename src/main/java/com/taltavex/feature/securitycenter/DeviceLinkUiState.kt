/*
 * Carries device link state. The source side holds fields such as the grant code, countdown and
 * confirmation input. The target side holds fields such as the ticket and proof code. Flags mark
 * which actions are allowed.
 */
package com.taltavex.feature.securitycenter

class DeviceLinkUiState(
    val source: Boolean,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val grantCode: String? = null,
    val secondsRemaining: Int? = null,
    val sourceStatus: String? = null,
    val sourceConfirmationInput: String = "",
    val sourceConfirmationMatches: Boolean = false,
    val canApprove: Boolean = false,
    val canAbort: Boolean = false,
    val canCreateFresh: Boolean = false,
    val callInProgress: Boolean = false,
    val targetTicket: String = "",
    val targetProofCode: String? = null,
    val targetProofDescription: String? = null,
    val targetPending: Boolean = false,
    val canComplete: Boolean = false,
) {
    /**
     * Returns fixed text, so grant codes, tickets and proof codes never appear in string output.
     */
    override fun toString(): String = "DeviceLinkUiState([REDACTED])"
}
