/*
 * Runs a background loop that, at a fixed interval, reloads the live call's peer device bundle and
 * reruns the setup trust gate. When the result shows changed devices or weaker trust, it ends the
 * call through runtime.securityChangedIfCurrent. Each pass takes a mutex, reads a snapshot from
 * the runtime, and sorts outcomes into two kinds: permanent ones end the call at once, and
 * transient ones start or continue a grace timer. The grace timer is state shared across passes
 * and keyed by call id and generation, so a new call or generation restarts it. Closing sets a
 * flag that the watchdog checks before acting, and cancels the loop.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceBundleLookupResult
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Periodically repeats call trust authorization after the setup trust gate.
 *
 * Transient lookup or authorization failures preserve a live call for a short
 * grace period. Permanent directory/binding trust regressions fail closed,
 * preventing an active call from surviving a recipient device change or a
 * trust downgrade.
 */
class LiveCallTrustRevalidationWatchdog(
    scope: CoroutineScope,
    private val runtime: AutomaticMediaKeyCallRuntime,
    private val directoryLookup: CallDirectoryLookup,
    private val trustGate: CallSetupTrustGate,
    private val revalidationIntervalMillis: Long = DEFAULT_REVALIDATION_INTERVAL_MILLIS,
    private val unavailableGraceMillis: Long = DEFAULT_UNAVAILABLE_GRACE_MILLIS,
    private val nowNanos: () -> Long = System::nanoTime,
    private val authorizationRequired: () -> Boolean = { false }
) : AutoCloseable {

    // Identifies one call instance, so a grace timer started for one key never carries over to a
    // different callId or callGeneration.
    private data class CallInstanceKey(
        val callId: CallId,
        val callGeneration: Long
    )

    // Set only by close; the revalidation and failure paths return early once it is true, so
    // nothing is ended after close.
    private val closed = AtomicBoolean(false)
    // Serializes revalidateOnce calls, which may come from the loop or from direct internal
    // callers, so grace-timer reads and writes do not interleave.
    private val runMutex = Mutex()
    // Set together in handleUnavailable and cleared together in clearUnavailable, so both are null
    // or both are set.
    private var unavailableKey: CallInstanceKey? = null
    private var unavailableSinceNanos: Long? = null

    init {
        // Both values must lie between 10 and 60000 ms; the defaults of 5000 and 15000 pass.
        require(revalidationIntervalMillis in 10L..60_000L) {
            "Live call trust revalidation interval is invalid"
        }
        require(unavailableGraceMillis in 10L..60_000L) {
            "Live call trust unavailable grace is invalid"
        }
    }

    // A pass that throws ends the current call through failCurrentSecurityClosed, but cancellation
    // is rethrown so that close or scope cancellation stops the loop. The delay also runs after a
    // failure, so a failing pass does not spin.
    private val job = scope.launch(CoroutineName("RavenCallTrustRevalidation")) {
        while (isActive && !closed.get()) {
            try {
                revalidateOnce()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                failCurrentSecurityClosed()
            }
            delay(revalidationIntervalMillis)
        }
    }

    internal suspend fun revalidateOnce() {
        runMutex.withLock {
            if (closed.get()) return

            val snapshot = runtime.liveTrustSnapshot()
            val callId = snapshot?.state?.callId
            // When no call is in progress, the grace timer is reset so that a later call starts
            // fresh.
            if (snapshot == null ||
                callId == null ||
                snapshot.state.phase == CallPhase.IDLE ||
                snapshot.state.phase == CallPhase.TERMINATED ||
                snapshot.callGeneration <= 0L
            ) {
                clearUnavailable()
                return
            }

            val key = CallInstanceKey(callId, snapshot.callGeneration)
            val context = snapshot.context
            // A missing context, or a context for another callId, counts as transient and goes to
            // the grace path.
            if (context == null || context.callId != callId) {
                handleUnavailable(key)
                return
            }

            val lookup = try {
                directoryLookup.load(context.peerAccountId.value)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A thrown lookup error becomes a non-permanent failure, so it counts toward grace
                // instead of ending the call at once.
                RecipientDeviceBundleLookupResult.Failure(
                    "DIRECTORY_LOOKUP_FAILED",
                    permanent = false
                )
            }

            if (lookup !is RecipientDeviceBundleLookupResult.Ready) {
                when (lookup) {
                    RecipientDeviceBundleLookupResult.NoActiveDevices -> {
                        failSecurityChanged(key)
                    }
                    is RecipientDeviceBundleLookupResult.Failure -> when {
                        lookup.permanent -> failSecurityChanged(key)
                        // For an ACTIVE call where authorizationRequired() returns true, a
                        // transient failure clears the timer and does not count toward grace.
                        snapshot.state.phase == CallPhase.ACTIVE && authorizationRequired() -> {
                            clearUnavailable()
                        }
                        else -> handleUnavailable(key)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                return
            }

            // List equality is order-sensitive, so the device ids must match the admitted ids in
            // the same order. Any exception while comparing counts as a mismatch and ends the
            // call.
            val currentDeviceIds = lookup.devices.map { it.address.deviceId }
            val sameBinding = try {
                currentDeviceIds == context.admittedDeviceIds &&
                    context.binding.matches(context.peerAccountId.value, lookup.devices)
            } catch (_: Exception) {
                false
            }
            if (!sameBinding) {
                failSecurityChanged(key)
                return
            }

            val authorization = try {
                trustGate.authorize(
                    peerAccountId = context.peerAccountId.value,
                    devices = lookup.devices,
                    directoryRevision = lookup.directoryRevision
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                CallSetupTrustResult.Rejected("TRUST_AUTHORIZATION_FAILED", permanent = false)
            }

            when (authorization) {
                is CallSetupTrustResult.Allowed -> {
                    // Example: a call admitted as VERIFIED_EXACT that is now allowed at a lower
                    // level is ended. A call admitted at a lower level clears the timer on any
                    // Allowed result.
                    if (context.admittedTrust == CallPeerTrustLevel.VERIFIED_EXACT &&
                        authorization.trustLevel != CallPeerTrustLevel.VERIFIED_EXACT
                    ) {
                        failSecurityChanged(key)
                    } else {
                        clearUnavailable()
                    }
                }
                is CallSetupTrustResult.Rejected -> when {
                    authorization.permanent -> failSecurityChanged(key)
                    snapshot.state.phase == CallPhase.ACTIVE && authorizationRequired() -> {
                        clearUnavailable()
                    }
                    else -> handleUnavailable(key)
                }
            }
        }
    }

    // With the defaults (15000 ms grace, 5000 ms interval), the first unavailable pass at t=0
    // records the start. Passes at 5s and 10s just return. At 15s the elapsed 15e9 ns is at least
    // 15e9 ns, so the call is ended. A different key restarts the timer.
    private suspend fun handleUnavailable(key: CallInstanceKey) {
        if (closed.get()) return

        // Time is sampled only when trust cannot currently be confirmed; a clock
        // failure fails closed.
        val now = try {
            nowNanos()
        } catch (_: Exception) {
            failSecurityChanged(key)
            return
        }

        val since = unavailableSinceNanos
        if (unavailableKey == key && since != null) {
            val graceNanos = unavailableGraceMillis * NANOS_PER_MILLISECOND
            if (now - since >= graceNanos) {
                failSecurityChanged(key)
            }
            return
        }

        unavailableKey = key
        unavailableSinceNanos = now
    }

    // Clears the grace timer before ending the call and passes the key's generation along with its
    // id.
    private suspend fun failSecurityChanged(key: CallInstanceKey) {
        if (closed.get()) return
        clearUnavailable()
        runtime.securityChangedIfCurrent(key.callId, key.callGeneration)
    }

    // Fallback after a pass threw. It takes a fresh snapshot outside the mutex; a snapshot error,
    // a null snapshot or no live call just returns.
    private suspend fun failCurrentSecurityClosed() {
        if (closed.get()) return
        val snapshot = try {
            runtime.liveTrustSnapshot()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        } ?: return
        val callId = snapshot.state.callId ?: return
        if (snapshot.state.phase == CallPhase.IDLE ||
            snapshot.state.phase == CallPhase.TERMINATED ||
            snapshot.callGeneration <= 0L
        ) {
            return
        }
        try {
            runtime.securityChangedIfCurrent(callId, snapshot.callGeneration)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Ignored so that the watchdog loop keeps running.
        }
    }

    private fun clearUnavailable() {
        unavailableKey = null
        unavailableSinceNanos = null
    }

    // compareAndSet makes close idempotent, so only the first call cancels the job.
    override fun close() {
        if (closed.compareAndSet(false, true)) {
            job.cancel()
        }
    }

    private companion object {
        const val DEFAULT_REVALIDATION_INTERVAL_MILLIS = 5_000L
        const val DEFAULT_UNAVAILABLE_GRACE_MILLIS = 15_000L
        /**
         * Converts the grace period so it can be compared with differences in nowNanos values.
         */
        const val NANOS_PER_MILLISECOND = 1_000_000L
    }
}
