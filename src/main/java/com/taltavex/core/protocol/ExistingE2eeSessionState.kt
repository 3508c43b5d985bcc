/*
 * Lists the possible states of an existing end-to-end session as singleton cases for an exhaustive
 * when.
 */
package com.taltavex.core.protocol

sealed interface ExistingE2eeSessionState {
    data object Ready : ExistingE2eeSessionState
    data object Missing : ExistingE2eeSessionState
    data object IdentityChanged : ExistingE2eeSessionState
    data object IncompleteIdentityState : ExistingE2eeSessionState
}
