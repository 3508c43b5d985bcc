/*
 * Immutable pairing of a peer device address, identity string and expiry time.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

class SocialPeerCapability(val address: MessagingDeviceAddress, val identity: String, val expiresAt: Long)
