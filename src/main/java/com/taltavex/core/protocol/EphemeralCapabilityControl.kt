/*
 * Pairs a control kind with the binding it applies to; toString hides both.
 */
package com.taltavex.core.protocol

class EphemeralCapabilityControl(
    val kind: EphemeralCapabilityControlKind,
    val binding: EphemeralCapabilityBinding,
) {
    override fun toString(): String = "EphemeralCapabilityControl([REDACTED])"
}
