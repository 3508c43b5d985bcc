package com.taltavex.core.protocol

@JvmInline
value class MessagingAccountId(val value: String) : Comparable<MessagingAccountId> {
    /**
     * Must be non-blank and at most 128 characters, or construction throws.
     */
    init {
        require(value.isNotBlank()) { "Messaging account id must not be blank" }
        require(value.length <= 128) { "Messaging account id is too long" }
    }

    /** Ordered by the id text, as the sorted recipient and member lists expect. */
    override fun compareTo(other: MessagingAccountId): Int = value.compareTo(other.value)
}
