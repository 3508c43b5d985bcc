/*
 * Defines the per-feature security switches and each mode's default values.
 */
@file:JvmName("SecurityPolicyKt")

package com.taltavex.core.security

import com.taltavex.core.model.SecurityMode

data class SecurityPolicy(
    val mode: SecurityMode,
    val notificationPreview: Boolean,
    val screenshotsAllowed: Boolean,
    val autoMediaDownload: Boolean,
    val linkPreviewEnabled: Boolean,
    val relayCalls: Boolean,
    val integrityStrict: Boolean
)

/**
 * Arguments are positional in field order. SECURE allows previews, screenshots, media download and
 * link previews, but not call relay or strict integrity. PRIVATE and BLACK are its exact opposite
 * and differ only in mode.
 */
fun SecurityMode.defaultPolicy(): SecurityPolicy = when (this) {
    SecurityMode.SECURE -> SecurityPolicy(this, true, true, true, true, false, false)
    SecurityMode.PRIVATE -> SecurityPolicy(this, false, false, false, false, true, true)
    SecurityMode.BLACK -> SecurityPolicy(this, false, false, false, false, true, true)
}
