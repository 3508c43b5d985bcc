/*
 * Holds one displayable message, with both media flags defaulting to false; toString prints no
 * field values.
 */
package com.taltavex.feature.securitycenter

class HistoryMessageUi(
    val id: String,
    val text: String,
    val time: String,
    val outgoing: Boolean,
    val media: Boolean = false,
    val mediaAvailable: Boolean = false,
) {
    override fun toString(): String = "HistoryMessageUi([REDACTED])"
}
