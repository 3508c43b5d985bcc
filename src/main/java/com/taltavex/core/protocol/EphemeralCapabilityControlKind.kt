/*
 * The ordinal of each entry is the kind value carried in control frames, so the order of entries
 * matters.
 */
package com.taltavex.core.protocol

enum class EphemeralCapabilityControlKind { PROBE, ACK }
