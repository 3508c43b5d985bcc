/*
 * Lists the kinds of traffic a ciphertext queue can carry.
 */
package com.taltavex.core.protocol

enum class CiphertextQueueDomain {
    MESSAGE,
    CAPABILITY_CONTROL,
    RECEIPT_CONTROL,
    CONFERENCE_CONTROL,
    SOCIAL_CONTROL,
    GROUP_CHAT,
}
