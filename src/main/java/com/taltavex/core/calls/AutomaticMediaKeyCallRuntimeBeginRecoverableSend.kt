package com.taltavex.core.calls

import kotlin.Pair

/**
 * token.invitation must be set or the !! throws. Peer devices and trust level come from the
 * ringing result.
 */
private suspend fun AutomaticMediaKeyCallRuntime.sendRecoverableAdvertisement(
    token: AutomaticMediaKeyCallRuntime.LiveToken,
    input: Pair<IncomingCallOfferResult.Ringing, CallSignalBody.MediaKeyAdvertisement>,
): AutomaticMediaKeyDispatchResult = transport.sendIncoming(
    context = token.transportContext,
    sender = token.invitation!!.sender,
    activePeerDeviceIds = input.first.activePeerDeviceIds,
    trustLevel = input.first.trustLevel,
    body = input.second,
)
