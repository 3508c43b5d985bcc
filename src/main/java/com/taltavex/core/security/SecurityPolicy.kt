package com.taltavex.core.security

import com.taltavex.core.model.SecurityMode

/**
 * Field order matters: defaultPolicy builds these positionally.
 */
data class SecurityPolicy(
    val mode: SecurityMode,
    val notificationPreview: Boolean,
    val screenshotsAllowed: Boolean,
    val autoMediaDownload: Boolean,
    val linkPreviewEnabled: Boolean,
    val relayCalls: Boolean,
    val integrityStrict: Boolean
)
