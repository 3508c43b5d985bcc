package com.taltavex.core.calls

/**
 * The internal constructor means instances are created only inside this module, by
 * ConferenceControlService.captureLink.
 */
class ConferenceLinkAdmission internal constructor(
    internal val owner: Any,
    val roomId: CallId,
    val link: ConferenceRoomLink,
)
