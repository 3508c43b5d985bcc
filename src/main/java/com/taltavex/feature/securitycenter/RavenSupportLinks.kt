/*
 * Holds the support contact constants, and the mailto link is built from the email at compile
 * time.
 */
package com.taltavex.feature.securitycenter

object RavenSupportLinks {
    const val SUPPORT_EMAIL = "support@raven.example"
    const val SUPPORT_MAILTO = "mailto:$SUPPORT_EMAIL"
    const val ACCOUNT_DELETION_URI = "https://raven-downloads.example/account-deletion"
}
