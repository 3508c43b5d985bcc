/*
 * Describes one device target of a group attachment: epoch, descriptor and upload flag.
 */
package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

data class GroupAttachmentTarget(
    val address: MessagingDeviceAddress,
    val epoch: Long,
    val descriptor: String,
    val uploaded: Boolean = false,
) {
    /**
     * Hides address, epoch and descriptor.
     */
    override fun toString(): String = "GroupAttachmentTarget([REDACTED], uploaded=$uploaded)"
}
