package com.taltavex.core.messaging

private const val SOCIAL_MESSAGE_ID_MAX = 256

private const val SOCIAL_ACCOUNT_MAX = 512

/**
 * Rejects identifiers that are blank, too long, contain control characters
 * or do not survive a strict UTF-8 round trip.
 */
internal fun requireSocialId(value: String) {
    // The id limit counts UTF-16 chars, while the account limit counts UTF-8 bytes.
    require(
        value.isNotBlank() && value.length <= SOCIAL_MESSAGE_ID_MAX &&
            !value.toCharArray().any(Character::isISOControl)
    ) { "SOCIAL_MESSAGE_ID_INVALID" }
    // Lone surrogates encode to a replacement character, so the decoded string differs and the id
    // is rejected.
    require(value.encodeToByteArray().decodeToString(throwOnInvalidSequence = true) == value) {
        "SOCIAL_MESSAGE_ID_INVALID"
    }
}

internal fun requireSocialAccount(value: String) {
    // A 512-byte cap admits fewer characters when they need multibyte UTF-8, e.g. 170 three-byte
    // characters.
    require(
        value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= SOCIAL_ACCOUNT_MAX &&
            !value.toCharArray().any(Character::isISOControl)
    ) { "SOCIAL_ACCOUNT_INVALID" }
    require(value.encodeToByteArray().decodeToString(throwOnInvalidSequence = true) == value) {
        "SOCIAL_ACCOUNT_INVALID"
    }
}

/**
 * Builds a reply preview only when the target matches the reference and is an
 * ordinary, non-expiring text or attachment message.
 */
fun chatReplyPreview(reference: ChatReplyReference, target: LocalChatMessage): ChatReplyPreview? {
    if (
        target.id != reference.messageId ||
        target.senderAccountId != reference.authorAccountId ||
        target.type != ChatMessageType.TEXT ||
        target.retention != null ||
        target.direction == ChatMessageDirection.SECURITY_EVENT ||
        target.text.startsWith("RAVEN_EPHEMERAL_CONTROL_V1:")
    ) return null

    // A parse failure becomes null, so plain text falls through to the TEXT kind.
    val attachment = runCatching { SecureAttachment.parse(target.text) }.getOrNull()
    // A raven-media-v1 marker that does not parse as an attachment gets no preview.
    if (target.text.startsWith("raven-media-v1:") && attachment == null) return null
    val kind = when {
        attachment == null -> ChatReplyPreviewKind.TEXT
        attachment.mimeType.startsWith("image/") -> ChatReplyPreviewKind.PHOTO
        attachment.mimeType.startsWith("video/") -> ChatReplyPreviewKind.VIDEO
        attachment.mimeType.startsWith("audio/") -> ChatReplyPreviewKind.VOICE
        else -> ChatReplyPreviewKind.FILE
    }
    // destroyPrivateKey is called on the parsed copy once its MIME type has been read.
    attachment?.destroyPrivateKey()
    return ChatReplyPreview(
        reference = reference,
        text = if (kind == ChatReplyPreviewKind.TEXT) target.text.take(240) else "",
        kind = kind
    )
}
