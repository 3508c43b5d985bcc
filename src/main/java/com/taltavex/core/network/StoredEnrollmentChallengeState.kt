/*
 * Distinguishes a stored enrollment challenge that is missing, consumed, or active with its
 * challenge value.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceEnrollmentChallenge

sealed interface StoredEnrollmentChallengeState {
    data object Missing : StoredEnrollmentChallengeState

    data object Consumed : StoredEnrollmentChallengeState

    data class Active(val challenge: DeviceEnrollmentChallenge) : StoredEnrollmentChallengeState
}
