/*
 * Two receipt kinds; their names are stored and encoded verbatim.
 */
package com.taltavex.core.messaging

enum class ChatReceiptKind {
    DELIVERED,
    READ
}
