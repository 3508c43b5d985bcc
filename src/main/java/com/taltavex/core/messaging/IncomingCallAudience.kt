/*
 * Who may place incoming calls: anyone, approved callers only, or nobody.
 */
package com.taltavex.core.messaging

enum class IncomingCallAudience {
    ANYONE,
    APPROVED_CALLERS,
    NOBODY,
}
