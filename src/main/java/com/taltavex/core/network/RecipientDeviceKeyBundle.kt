/*
 * Pairs one recipient device's messaging address with the serialized pre-key bundle for that
 * device.
 */
package com.taltavex.core.network

import com.taltavex.core.protocol.MessagingDeviceAddress
import com.taltavex.core.protocol.SerializedSignalPreKeyBundle

data class RecipientDeviceKeyBundle(
    val address: MessagingDeviceAddress,
    val bundle: SerializedSignalPreKeyBundle,
)
