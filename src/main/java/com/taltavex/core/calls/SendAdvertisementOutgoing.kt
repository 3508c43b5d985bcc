package com.taltavex.core.calls

internal suspend fun sendAdvertisementOutgoing(
    runtime: AutomaticMediaKeyCallRuntime,
    token: AutomaticMediaKeyCallRuntime.LiveToken,
    peer: String,
    started: OutgoingCallStartResult,
    advertisement: CallSignalBody.MediaKeyAdvertisement,
): AutomaticMediaKeyDispatchResult {
    // Callers must pass a Started result; any other OutgoingCallStartResult makes this cast throw
    // ClassCastException before anything is sent.
    started as OutgoingCallStartResult.Started
    return runtime.transport.sendOutgoing(
        transportContext = token.transportContext,
        peer = peer,
        recipientDeviceIds = started.recipientDeviceIds,
        trustLevel = started.trustLevel,
        advertisement = advertisement,
    )
}
