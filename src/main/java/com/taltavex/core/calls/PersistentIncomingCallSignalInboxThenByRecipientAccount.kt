/*
 * A tie-breaker that defers to the previous comparator. When that comparator ties, it orders
 * entries by the local recipient's account id in their CallTerminalScope keys.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingAccountId

internal class PersistentIncomingCallSignalInboxThenByRecipientAccount<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare: Int = previous.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        } else {
            // A key that is not a CallTerminalScope fails the cast. The comparison uses the raw
            // account strings.
            val first: MessagingAccountId = ((a as Map.Entry<*, *>).key as CallTerminalScope).localRecipient.accountId
            val second: MessagingAccountId = ((b as Map.Entry<*, *>).key as CallTerminalScope).localRecipient.accountId
            return compareValues(first.value, second.value)
        }
    }
}
