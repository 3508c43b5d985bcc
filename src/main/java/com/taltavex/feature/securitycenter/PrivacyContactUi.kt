package com.taltavex.feature.securitycenter

/** UI model of a contact; toString never reveals its fields. */
data class PrivacyContactUi(
    val accountId: String,
    val displayName: String,
) {
    /**
     * Keeps the account id and display name out of logs and string templates.
     */
    override fun toString(): String = "PrivacyContactUi([REDACTED])"
}
