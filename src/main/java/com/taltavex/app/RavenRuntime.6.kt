package com.taltavex.app

import com.taltavex.core.messaging.OutgoingMessageResult
import com.taltavex.core.network.AuthenticatedBackendTransport
import com.taltavex.core.network.BackendAuthorizationSession
import com.taltavex.core.network.BackendSessionConfiguration
import com.taltavex.core.network.DeviceLinkSourceCoordinator
import com.taltavex.core.network.HttpPlayBillingApi
import com.taltavex.core.network.PendingRegistrationIdentity
import com.taltavex.core.network.PlayBillingApi
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * This file is an excerpt of RavenRuntime. It holds the conference, outgoing-message
 * retry and provisioning operations, plus the lazily created backend API accessors.
 * Members used here but declared in other parts:
 *
 * internal val requiresServerAuthorization: Boolean
 * internal val networkReady: Boolean
 * internal val validatedProfileAccountId: String?
 */
class RavenRuntime internal constructor(
    private val capturedSession: BackendSessionConfiguration?,
    private val authorization: BackendAuthorizationSession?
) : Closeable {
    internal val operations = RuntimeOperationGate()
    internal val closed = AtomicBoolean(false)
    /**
     * Built only on first use. Creation throws IllegalStateException if capturedSession or
     * authorization is null, so callers reach it through subscriptionApi().
     */
    private val playBillingApiDelegate = lazy { createPlayBillingApi(this) }
    private val playBillingApi: HttpPlayBillingApi by playBillingApiDelegate
    private val sourceDeviceLinkDelegate = lazy {
        // Throws IllegalStateException on first access if capturedSession is null.
        val session = checkNotNull(capturedSession)
        DeviceLinkSourceCoordinator(
            lifecycle,
            database.deviceLinkDao(),
            AndroidDeviceLinkCrypto()
        )
    }
    internal val callRuntimeOwner: RavenCallRuntimeOwner?
    private val outgoingRetrier: (suspend (String) -> OutgoingMessageResult)?
    private val pendingOutgoingRetrier: (suspend () -> Unit)?
    internal val outgoingOperationMutex: Mutex

    internal suspend fun declineConference(invitationId: UUID): Unit? {
        return operations.run {
            // Throws IllegalStateException after close; returns null when there is no call runtime
            // owner.
            check(!closed.get()) { "CONFERENCE_RUNTIME_UNAVAILABLE" }
            callRuntimeOwner?.declineConference(invitationId)
        }
    }

    internal suspend fun leaveConference(): Unit? {
        return operations.run {
            check(!closed.get()) { "CONFERENCE_RUNTIME_UNAVAILABLE" }
            callRuntimeOwner?.leaveConference()
        }
    }

    suspend fun retryOutgoingMessage(messageId: String): OutgoingMessageResult? {
        return operations.run {
            // One mutex covers both single retries and the pending sweep, so they never run at the
            // same time. closed is read after the lock is taken, so a close during the wait
            // returns null.
            outgoingOperationMutex.withLock {
                when {
                    closed.get() -> null
                    // The retrier is not called here; the message is reported as pending with
                    // AUTH_REQUIRED.
                    requiresServerAuthorization ->
                        OutgoingMessageResult.RetryPending(messageId, "AUTH_REQUIRED")
                    else -> outgoingRetrier?.invoke(messageId)
                }
            }
        }
    }

    suspend fun retryPendingOutgoing() {
        operations.run {
            outgoingOperationMutex.withLock {
                // Does nothing when the network is not ready or no retrier is set.
                if (networkReady) pendingOutgoingRetrier?.invoke()
            }
        }
    }

    suspend fun installProvisioningPackage(
        rawJson: String,
        nowEpochMillis: Long = System.currentTimeMillis()
    ): Unit = withContext(Dispatchers.IO) {
        operations.run { importProvisioningPackage(rawJson, nowEpochMillis) }
    }

    suspend fun pendingRegistrationIdentity(): PendingRegistrationIdentity? {
        return withContext(Dispatchers.IO) {
            operations.run { identityStore.loadRegistrationInput() }
        }
    }

    internal val historyTransferAvailable: Boolean
        get() = !closed.get() &&
            capturedSession != null &&
            validatedProfileAccountId != null

    internal fun subscriptionApi(): PlayBillingApi? {
        // Same three conditions as historyTransferAvailable.
        return if (!closed.get() && capturedSession != null && validatedProfileAccountId != null) {
            playBillingApi
        } else {
            null
        }
    }

    private val sourceDeviceLink: DeviceLinkSourceCoordinator
        get() = sourceDeviceLinkDelegate.value

    companion object {
        private fun createPlayBillingApi(runtime: RavenRuntime): HttpPlayBillingApi {
            val session = checkNotNull(runtime.capturedSession)
            return HttpPlayBillingApi(
                sessionConfiguration = session,
                backendTransport = AuthenticatedBackendTransport(
                    endpoint = session.endpoint,
                    credentialProvider = session.credentialProvider(),
                    httpEngine = createRavenBackendHttpEngine(),
                    authorizationSession = checkNotNull(runtime.authorization)
                ),
                applicationId = "com.taltavex.app.debug",
                isAvailable = {
                    !runtime.closed.get() && runtime.validatedProfileAccountId != null
                }
            )
        }
    }
}
