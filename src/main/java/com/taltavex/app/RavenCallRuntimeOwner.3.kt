/*
 * Keeps the pieces of a live call runtime and feeds them to a CallRuntimeActivation, which runs
 * the platform wiring's preflight and calls back into this owner on activation and deactivation.
 */
package com.taltavex.app

import android.content.Context
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.OwnedCallAcknowledgementWorker
import com.taltavex.core.calls.OwnedCallIngressPump
import kotlinx.coroutines.Job

class RavenCallRuntimeOwner internal constructor(
    android: CallAndroidRuntimeHost,
    platformWiring: AndroidCallPlatformRuntimeWiring,
    assembly: LiveWebRtcCallRuntimeAssembly,
    private val conferenceService: ConferenceControlService?,
    internal val conference: RavenConferenceOwner?,
    private val ingressPump: OwnedCallIngressPump,
    private val acknowledgements: OwnedCallAcknowledgementWorker,
    private val platformPoll: Job,
) {
    /**
     * Only the context is kept from the Android host, which is not stored as a property.
     */
    private val context: Context = android.context
    private val assembly = assembly
    /**
     * The platform wiring is not stored either; only a reference to its preflight method outlives
     * construction, held by the activation.
     */
    private val activation = CallRuntimeActivation(
        preflight = platformWiring::preflight,
        onActivated = ::activationStart,
        onDeactivated = ::activationStop,
    )
}
