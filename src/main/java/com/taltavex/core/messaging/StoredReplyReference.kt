/*
 * Stores a reply reference together with its peer, message id and author.
 */
package com.taltavex.core.messaging

public class StoredReplyReference(
    public val peer: String,
    public val messageId: String,
    public val author: String,
    public val reference: ChatReplyReference,
)
