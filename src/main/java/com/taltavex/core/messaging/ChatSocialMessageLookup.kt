package com.taltavex.core.messaging

/** Resolves a social message record by its id. */
interface ChatSocialMessageLookup { fun message(messageId: String): ChatSocialMessageRecord? }
