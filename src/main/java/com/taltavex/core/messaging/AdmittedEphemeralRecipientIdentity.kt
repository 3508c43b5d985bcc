/*
 * Holds a recipient device address with its signal identity digest.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

class AdmittedEphemeralRecipientIdentity(
    val address: MessagingDeviceAddress,
    val signalIdentitySha256: String,
)
