/*
 * Classifies offer, ICE candidate and media key advertisement signals as recoverable invitation
 * setup.
 */
package com.taltavex.core.calls

internal fun CallSignalBody.isRecoverableInvitationSetup(): Boolean =
    this is CallSignalBody.Offer ||
        this is CallSignalBody.IceCandidate ||
        this is CallSignalBody.MediaKeyAdvertisement
