package com.taltavex.core.calls

/**
 * The private constructor means instances are created only inside this class.
 */
class ConferenceLinkAdmission private constructor(
    internal val owner: Any,
    val roomId: CallId,
    val link: ConferenceRoomLink,
)
