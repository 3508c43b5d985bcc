/*
 * Decides whether a call's TURN credential lease needs replacing and, if it does, acquires, checks
 * and installs a new one. refreshIfNeeded first confirms that the current lease belongs to this
 * call and device and reads the clock. It returns NotNeeded while that lease stays usable for the
 * refresh window. Otherwise it asks the source for a lease, checks that lease's scope, usability
 * and expiry against the old one, and hands it to the applier. Failures come back as Failed
 * results with a code and retry flag, while cancellation is rethrown.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException

/**
 * Every field is a val, so each refreshIfNeeded call stands alone and shares no mutable state with
 * other calls.
 */
internal class TurnCredentialRefreshCoordinator(
    private val source: TurnCredentialSource,
    private val applier: TurnCredentialLeaseApplier,
    private val localAddress: MessagingDeviceAddress,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val refreshWindowMillis: Long = DEFAULT_REFRESH_WINDOW_MILLIS,
) {
    init {
        // The window must be at least 1 ms and at most the maximum lease lifetime; the default is
        // 60_000 ms.
        require(refreshWindowMillis in 1L..TurnCredentialLease.MAX_LIFETIME_MILLIS) { "TURN refresh window is invalid" }
    }

    suspend fun refreshIfNeeded(
        callId: CallId,
        currentLease: TurnCredentialLease,
    ): TurnCredentialRefreshResult {
        // A current lease for another call or device is refused before any clock read or
        // acquisition, and is marked not retryable.
        if (!currentLease.matchesScope(callId, localAddress)) {
            return TurnCredentialRefreshResult.Failed(CURRENT_SCOPE_MISMATCH, retryable = false)
        }
        val now = try {
            nowEpochMillis()
        } catch (_: Exception) {
            return TurnCredentialRefreshResult.Failed(CLOCK_FAILED, retryable = false)
        }
        // A zero or negative timestamp counts as a broken clock instead of being compared with
        // lease expiry.
        if (now <= 0L) {
            return TurnCredentialRefreshResult.Failed(CLOCK_INVALID, retryable = false)
        }
        // A refresh happens only once the current lease fails isUsableAt with refreshWindowMillis
        // as the required remaining time.
        if (currentLease.isUsableAt(now, minimumRemainingMillis = refreshWindowMillis)) {
            return TurnCredentialRefreshResult.NotNeeded
        }
        val acquired = try {
            source.acquire(callId, localAddress)
        } catch (error: CancellationException) {
            // CancellationException is itself an Exception, so it is caught first and rethrown to
            // let coroutine cancellation propagate; any other error becomes a retryable
            // ACQUIRE_FAILED.
            throw error
        } catch (_: Exception) {
            TurnCredentialAcquireResult.Failed(ACQUIRE_FAILED, retryable = true)
        }
        val replacement = when (acquired) {
            is TurnCredentialAcquireResult.Ready -> acquired.lease
            is TurnCredentialAcquireResult.Failed -> {
                // Failed checks the source's code again, so a non-canonical code throws
                // IllegalArgumentException out of this method instead of returning.
                return TurnCredentialRefreshResult.Failed(
                    code = acquired.code,
                    retryable = acquired.retryable,
                )
            }
        }
        // From here the coordinator owns replacement: every path closes it except Applied, which
        // hands it to the caller inside Refreshed.
        try {
            if (!replacement.matchesScope(callId, localAddress)) {
                replacement.close()
                return TurnCredentialRefreshResult.Failed(SCOPE_MISMATCH, retryable = false)
            }
            // The replacement is checked against the same timestamp read above, without the
            // refresh window.
            if (!replacement.isUsableAt(now)) {
                replacement.close()
                return TurnCredentialRefreshResult.Failed(REPLACEMENT_NOT_USABLE, retryable = true)
            }
            // Expiry must be strictly later; for example, a current lease ending at 1_000 and a
            // replacement ending at 1_000 gives NOT_NEWER.
            if (replacement.expiresAtEpochMillis <= currentLease.expiresAtEpochMillis) {
                replacement.close()
                return TurnCredentialRefreshResult.Failed(NOT_NEWER, retryable = true)
            }
            val applied = applier.apply(callId, replacement)
            when (applied) {
                TurnCredentialApplyResult.Applied ->
                    return TurnCredentialRefreshResult.Refreshed(replacement)

                is TurnCredentialApplyResult.Failed -> {
                    replacement.close()
                    return TurnCredentialRefreshResult.Failed(
                        code = applied.code,
                        retryable = applied.retryable,
                    )
                }
            }
        } catch (error: CancellationException) {
            replacement.close()
            throw error
        } catch (_: Exception) {
            // Any other exception from the checks or the applier closes the replacement and is
            // reported as a retryable APPLY_FAILED.
            replacement.close()
            return TurnCredentialRefreshResult.Failed(APPLY_FAILED, retryable = true)
        }
    }

    /**
     * A lease matches when its call id, account id and device id equal the unwrapped values of the
     * call and the local address.
     */
    private fun TurnCredentialLease.matchesScope(
        callId: CallId,
        localAddress: MessagingDeviceAddress,
    ): Boolean = this.callId == callId.value &&
        localAccountId == localAddress.accountId.value &&
        localDeviceId == localAddress.deviceId

    /**
     * Each code here uses only uppercase letters and underscores, so Failed's validation accepts
     * it.
     */
    private companion object {
        const val DEFAULT_REFRESH_WINDOW_MILLIS = 60_000L
        const val CURRENT_SCOPE_MISMATCH = "TURN_REFRESH_CURRENT_SCOPE_MISMATCH"
        const val CLOCK_FAILED = "TURN_REFRESH_CLOCK_FAILED"
        const val CLOCK_INVALID = "TURN_REFRESH_CLOCK_INVALID"
        const val ACQUIRE_FAILED = "TURN_REFRESH_ACQUIRE_FAILED"
        const val SCOPE_MISMATCH = "TURN_REFRESH_SCOPE_MISMATCH"
        const val REPLACEMENT_NOT_USABLE = "TURN_REFRESH_LEASE_NOT_USABLE"
        const val NOT_NEWER = "TURN_REFRESH_NOT_NEWER"
        const val APPLY_FAILED = "TURN_REFRESH_APPLY_FAILED"
    }
}
