/*
 * Lists the three chat actions whose running and failed state ChatReadActions tracks.
 */
package com.taltavex.feature.chat

enum class ChatReadAction {
    MARK_READ,
    LOAD_OLDER,
    SHOW_LATEST
}
