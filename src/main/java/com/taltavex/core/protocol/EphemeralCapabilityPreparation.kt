/*
 * Result of preparing capability controls, holding an unmodifiable copy of the list plus how many
 * devices acknowledged.
 */
package com.taltavex.core.protocol

import java.util.Collections

class EphemeralCapabilityPreparation internal constructor(
    controls: List<EphemeralCapabilityControl>,
    val acknowledgedDeviceCount: Int,
    val alreadyPrepared: Boolean
) {
    val controls: List<EphemeralCapabilityControl> = Collections.unmodifiableList(controls.toList())

    /**
     * This is true for an empty list with a count of 0, since both are zero.
     */
    val allAcknowledged: Boolean
        get() = acknowledgedDeviceCount == controls.size

    override fun toString(): String = "EphemeralCapabilityPreparation([REDACTED])"
}
