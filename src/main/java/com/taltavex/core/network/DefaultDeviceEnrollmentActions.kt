/*
 * Reports and changes this device's enrollment by wrapping a coordinator, a binding-key proof
 * factory and a local state store behind DeviceEnrollmentActions. Each public call switches to the
 * injected dispatcher and then takes one shared mutex, so within one instance snapshot, enroll and
 * reset run one at a time. The snapshot reads stored state and, when it is active, checks it
 * against the current binding-key fingerprint. Enroll and reset hand off to the coordinator, and
 * any failure other than cancellation becomes a result carrying a fixed code.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceEnrollmentProofFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultDeviceEnrollmentActions(
    private val coordinator: DeviceEnrollmentCoordinator,
    private val proofFactory: DeviceEnrollmentProofFactory,
    private val stateStore: DeviceEnrollmentStateStore,
    private val metadata: () -> AndroidDeviceClientMetadata,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : DeviceEnrollmentActions {
    /**
     * One lock shared by all three methods, guarding both state-store reads and coordinator calls.
     */
    private val mutex = Mutex()

    override suspend fun snapshot(): DeviceEnrollmentSnapshot = withContext(dispatcher) {
        mutex.withLock {
            try {
                when (val state = stateStore.load()) {
                    DeviceEnrollmentLocalState.Empty -> DeviceEnrollmentSnapshot.NotEnrolled
                    is DeviceEnrollmentLocalState.Pending -> DeviceEnrollmentSnapshot.Pending(
                        expired = nowEpochMillis() >= state.challenge.expiresAtEpochMillis,
                        completionAttempted = state.phase == PendingEnrollmentPhase.COMPLETION_ATTEMPTED
                    )
                    is DeviceEnrollmentLocalState.Active -> {
                        val fingerprint = proofFactory.currentDeviceBindingKeyFingerprint()
                        // The checks run in order, so a missing key wins over a mismatch, and a
                        // missing receipt is reported only once the key matches.
                        when {
                            fingerprint == null -> DeviceEnrollmentSnapshot.Unavailable(
                                "ACTIVE_DEVICE_BINDING_KEY_MISSING"
                            )
                            fingerprint != state.publicKeySha256 -> DeviceEnrollmentSnapshot.Unavailable(
                                "ACTIVE_DEVICE_BINDING_KEY_MISMATCH"
                            )
                            state.serverReceipt == null -> DeviceEnrollmentSnapshot.Unavailable(
                                "ENROLLMENT_RECEIPT_MISSING"
                            )
                            else -> DeviceEnrollmentSnapshot.VerifiedAtEnrollment(state.serverReceipt)
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown first so the generic Exception handler below cannot
                // turn it into a result.
                throw error
            } catch (_: DeviceEnrollmentScopeException) {
                // Caught ahead of the general Exception so scope problems get their own code.
                DeviceEnrollmentSnapshot.Unavailable("ENROLLMENT_SCOPE_UNAVAILABLE")
            } catch (_: Exception) {
                DeviceEnrollmentSnapshot.Unavailable("ENROLLMENT_STATE_UNAVAILABLE")
            }
        }
    }

    override suspend fun enroll(): DeviceEnrollmentClientResult = withContext(dispatcher) {
        mutex.withLock {
            try {
                // Metadata is read on every call inside the lock, and any exception it throws also
                // maps to the failure code below.
                coordinator.enroll(metadata())
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                DeviceEnrollmentClientResult.Failure("ENROLLMENT_STATE_UNAVAILABLE")
            }
        }
    }

    override suspend fun resetExpiredPending(): DeviceEnrollmentResetResult = withContext(dispatcher) {
        mutex.withLock {
            try {
                coordinator.resetExpiredPendingEnrollment()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                DeviceEnrollmentResetResult.Failure("ENROLLMENT_STATE_UNAVAILABLE")
            }
        }
    }
}
