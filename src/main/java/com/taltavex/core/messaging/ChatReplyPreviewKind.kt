/*
 * Fixed set of reply preview categories: text, photo, video, voice and file.
 */
package com.taltavex.core.messaging

enum class ChatReplyPreviewKind {
    TEXT,
    PHOTO,
    VIDEO,
    VOICE,
    FILE,
}
