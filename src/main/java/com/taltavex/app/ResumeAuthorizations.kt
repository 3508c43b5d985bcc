/*
 * Resumes work paused for authorization for the local device address, first for outgoing messages,
 * then content capabilities, then conference control, and finally chat features, one after another
 * in that order.
 */
package com.taltavex.app

import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.messaging.EphemeralCapabilityCoordinator
import com.taltavex.core.messaging.SecureOutgoingMessageCoordinator
import com.taltavex.core.protocol.MessagingDeviceAddress

internal suspend fun resumeAuthorizations(
    outgoingCoordinator: SecureOutgoingMessageCoordinator,
    localAddress: MessagingDeviceAddress,
    contentCapabilities: EphemeralCapabilityCoordinator,
    conferenceControl: ConferenceControlService,
    chatFeatures: RuntimeChatFeatures,
) {
    outgoingCoordinator.resumeAuthorizationPaused(localAddress)
    contentCapabilities.resumeAuthorizationPaused(localAddress)
    conferenceControl.resumeAuthorizationPaused(localAddress)
    // Takes no address and runs only after the three address-based resumes have returned.
    chatFeatures.resumeAuthorizationAfterActivation()
}
