/*
 * Persisted reaction from one device address, with its sequence number and issue time.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * The emoji may be null.
 */
public class StoredReaction(
    val actor: MessagingDeviceAddress,
    val sequence: Long,
    val issuedAt: Long,
    val emoji: String?,
)
