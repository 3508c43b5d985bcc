/*
 * Builds a live WebRTC call runtime assembly for one conference link admission. It resolves the
 * remote device from the link and the local address. It then hands the factory the supplied
 * services, plus lambdas that gate incoming signals, authorization and admission. Those lambdas
 * read shared state, such as the owner flag and the authorization, each time they are called, so
 * the assembly follows later changes.
 */
package com.taltavex.app

import android.content.Context

import com.taltavex.core.calls.createAndroidM150LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.AuthenticatedCallSignalSender
import com.taltavex.core.calls.AuthenticatedTurnCredentialSource
import com.taltavex.core.calls.CallDirectoryLookup
import com.taltavex.core.calls.CallMediaMode
import com.taltavex.core.calls.CallSetupTrustGate
import com.taltavex.core.calls.CallSignalingProtector
import com.taltavex.core.calls.CallStateObserver
import com.taltavex.core.calls.ConferenceControlService
import com.taltavex.core.calls.ConferenceLinkAdmission
import com.taltavex.core.calls.ConferenceMediaShare
import com.taltavex.core.calls.IncomingCallSignalCoordinator
import com.taltavex.core.calls.LiveWebRtcCallRuntimeAssembly
import com.taltavex.core.calls.PersistentCallTerminalDispositions
import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.protocol.MessagingDeviceAddress

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope

/**
 * The caller keeps ownership of ownerAdmission and may clear it at any time. A null
 * conferenceService makes membershipCurrent false on every call, because null == true is false, so
 * incoming signals are refused.
 */
internal suspend fun createAssembly(
    childScope: CoroutineScope,
    admission: ConferenceLinkAdmission,
    sharedMedia: ConferenceMediaShare,
    mode: CallMediaMode,
    localAddress: MessagingDeviceAddress,
    context: Context,
    incomingCallCoordinator: IncomingCallSignalCoordinator,
    terminalDispositions: PersistentCallTerminalDispositions,
    directoryLookup: CallDirectoryLookup,
    trustGate: CallSetupTrustGate,
    turnSource: AuthenticatedTurnCredentialSource,
    serializedProtector: CallSignalingProtector,
    sender: AuthenticatedCallSignalSender,
    callHistory: CallStateObserver?,
    ownerAdmission: AtomicBoolean,
    backendTransport: AuthenticatedBackendTransport,
    conferenceService: ConferenceControlService?,
    mayCommunicate: (String) -> Boolean,
): LiveWebRtcCallRuntimeAssembly {
    // The remote device is resolved once here, so incomingAllowed admits only this one account and
    // the selected device stays fixed for the assembly's life. Example: if ownerAdmission is true
    // and authorization is not required, but mayCommunicate returns false for that account,
    // membershipCurrent is false, so both callAdmissionCurrent and incomingAllowed refuse.
    val remote = admission.link.remote(localAddress)
    // The conference membership stays valid only while the owner admits it, the session is authorized,
    // the admission is still current and the remote account may be contacted.
    val membershipCurrent = {
        ownerAdmission.get() &&
            !backendTransport.authorization.isAuthRequired &&
            conferenceService?.isCurrent(admission) == true &&
            mayCommunicate(remote.accountId.value)
    }
    // The lambdas read state on each call, so clearing ownerAdmission or losing authorization
    // takes effect without rebuilding.
    return createAndroidM150LiveWebRtcCallRuntimeAssembly(
        context = context,
        scope = childScope,
        localAddress = localAddress,
        incomingSignals = incomingCallCoordinator,
        terminalDispositions = terminalDispositions,
        directoryLookup = directoryLookup,
        trustGate = trustGate,
        turnCredentialSource = turnSource,
        innerSignalingProtector = serializedProtector,
        signalSender = sender,
        authorizationRequired = { backendTransport.authorization.isAuthRequired },
        stateObserver = callHistory,
        incomingAllowed = { peer -> peer == remote.accountId.value && membershipCurrent() },
        callIdFactory = { admission.link.callId },
        selectedRemoteDevice = remote,
        sharedMedia = sharedMedia,
        callAdmissionCurrent = membershipCurrent,
    )
}
