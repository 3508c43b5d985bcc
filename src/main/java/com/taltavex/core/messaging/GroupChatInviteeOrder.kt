package com.taltavex.core.messaging

import com.taltavex.core.protocol.MessagingDeviceAddress

/**
 * Delegates device-address ordering to GroupChatService.compare.
 */
private val groupChatInviteeOrder =
    Comparator<MessagingDeviceAddress> { left, right ->
        GroupChatService.compare(left, right)
    }
