package com.taltavex.app

internal enum class MessagingTransportState {
    NOT_CONFIGURED,
    READY,
    PREKEY_SYNC_PENDING,
    AUTH_REQUIRED,
}
