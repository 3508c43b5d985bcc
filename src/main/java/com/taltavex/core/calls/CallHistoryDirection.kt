/*
 * Whether the call behind a history entry was incoming or outgoing.
 */
package com.taltavex.core.calls

enum class CallHistoryDirection {
    INCOMING,
    OUTGOING,
}
