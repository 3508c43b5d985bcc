package com.taltavex.feature.chat

/**
 * How SecureMediaSurface previews an attachment: images and videos render behind the decoy until
 * tapped; anything else shows only a text row.
 */
enum class AttachmentPreviewKind(val canRender: Boolean) {
    IMAGE(true),
    VIDEO(true),
    UNSUPPORTED(false),
}
