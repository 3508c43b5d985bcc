/*
 * Declares the two invite kinds, with no behavior attached.
 */
package com.taltavex.core.calls

enum class ConferenceInviteKind {
    ADOPT_ACTIVE_CALL,
    JOIN,
}
