package com.taltavex.app

internal data class MessageNotificationIdentity(val conversationId: String) {
    val tag: String get() = "raven-message:$conversationId"
    val requestCode: Int get() = 0
}
