/*
 * Pairs an archive identifier with its description text for display.
 */
package com.taltavex.feature.securitycenter

data class HistoryArchiveUi(
    val id: String,
    val description: String,
)
