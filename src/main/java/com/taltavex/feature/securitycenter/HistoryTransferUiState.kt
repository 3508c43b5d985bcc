/*
 * Holds the history transfer screen state, and the defaults give an idle, unavailable state with
 * no keys, messages or archives.
 */
package com.taltavex.feature.securitycenter

class HistoryTransferUiState(
    val available: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val exportKey: String? = null,
    val exportDescription: String? = null,
    val exportSaved: Boolean = false,
    val importFileSelected: Boolean = false,
    val importKey: String = "",
    val callInProgress: Boolean = false,
    val archives: List<HistoryArchiveUi> = emptyList(),
) {
    /**
     * The fixed output keeps the export and import keys out of any logged string.
     */
    override fun toString(): String = "HistoryTransferUiState([REDACTED])"
}
