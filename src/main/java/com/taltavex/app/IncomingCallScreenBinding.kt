/*
 * Checks that a surface lease still matches the call on screen. It requires the same runtime
 * object by reference, the same generation, and a non-null call id and a media mode equal to the
 * lease's, taken from either snapshot type.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallControlSnapshot

internal fun IncomingCallSurfaceLease.matchesScreen(snapshot: CallUiSnapshot): Boolean =
    runtimeIdentity === snapshot.runtimeIdentity &&
        callGeneration == snapshot.callGeneration &&
        snapshot.callState?.callId != null &&
        snapshot.callState.callId == callId &&
        snapshot.callState.mediaMode == mode

internal fun IncomingCallSurfaceLease.matchesScreen(owner: Any?, snapshot: CallControlSnapshot?): Boolean =
    owner === runtimeIdentity &&
        snapshot?.callGeneration == callGeneration &&
        snapshot.state.callId != null &&
        snapshot.state.callId == callId &&
        snapshot.state.mediaMode == mode
