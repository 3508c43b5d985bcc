/*
 * Lists the two receipt kinds for group messages: delivery and read.
 */
package com.taltavex.core.messaging

enum class GroupChatReceiptKind { DELIVERED, READ }
