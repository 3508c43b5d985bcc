@file:JvmName("SecurityPolicyKt")

package com.taltavex.core.security

import com.taltavex.core.model.SecurityMode

/**
 * SECURE allows previews, screenshots, media and links; PRIVATE and BLACK differ only in mode.
 */
fun SecurityMode.defaultPolicy(): SecurityPolicy = when (this) {
    SecurityMode.SECURE -> SecurityPolicy(this, true, true, true, true, false, false)
    SecurityMode.PRIVATE -> SecurityPolicy(this, false, false, false, false, true, true)
    SecurityMode.BLACK -> SecurityPolicy(this, false, false, false, false, true, true)
}
