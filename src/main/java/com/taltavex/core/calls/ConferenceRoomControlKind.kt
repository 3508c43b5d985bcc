package com.taltavex.core.calls

enum class ConferenceRoomControlKind {
    /** Carries a two-member snapshot with an anchor at revision zero. */
    ADOPT,
    /** Acknowledges an ADOPT. */
    ADOPT_ACK,
    /** Carries the current snapshot, which does not yet contain the invitee. */
    INVITE,
    /**
     * CONSENT and DECLINE must carry an invitation id.
     */
    CONSENT,
    DECLINE,
    /**
     * ROSTER must carry a snapshot.
     */
    ROSTER,
    /** Acknowledges a ROSTER. */
    ROSTER_ACK,
    ROSTER_READY,
    LEAVE,
    END,
    REMOVED
}
