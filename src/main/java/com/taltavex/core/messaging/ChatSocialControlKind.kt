/*
 * Social control types; the codec writes each ordinal as one wire byte, so their order matters.
 */
package com.taltavex.core.messaging

enum class ChatSocialControlKind { REPLY, REACTION, HELLO, HELLO_ACK }
