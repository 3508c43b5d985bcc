package com.taltavex.app

import com.taltavex.core.calls.CallCoordinatorEventResult
import com.taltavex.core.calls.CallState
import com.taltavex.core.calls.IncomingCallLocalControlResult

/**
 * Every variant carries a state, so this never yields null; the when has no else branch.
 */
private fun IncomingCallLocalControlResult.stateOrNull(): CallState = when (this) {
    is IncomingCallLocalControlResult.Applied -> state
    is IncomingCallLocalControlResult.Rejected -> state
    is IncomingCallLocalControlResult.Failed -> state
}

/**
 * Both coordinator results carry a state as well.
 */
private fun CallCoordinatorEventResult.stateOrNull(): CallState = when (this) {
    is CallCoordinatorEventResult.Applied -> state
    is CallCoordinatorEventResult.Rejected -> state
}
