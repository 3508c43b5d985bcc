package com.taltavex.core.messaging

private class DrainAdmitSecond(
            private val service: DirectChatSocialService,
            private val item: PendingSocialOperation,
    ) {
        /**
         * Same admission check, run in its own separate transaction.
         */
        fun invoke(): Boolean = service.store.backend.transaction { service.admit(item) }
    }
