/*
 * Wraps a selected-device media-key exchange and a key installer behind one mutex, so that
 * advertising, device selection, handling remote keys and closing all run one at a time. A
 * successful selection or an applied remote key each trigger an install attempt. That attempt
 * derives the selected key only once the exchange reports it ready, passes a copy to the installer
 * and records success. Closing releases the exchange, after which calls return a rejection or
 * null, and the advertisement call throws. Instances come only from the outgoing and incoming
 * factories.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Process-local lifecycle for selected-device media-key agreement and post-selection reconciliation. */
public class SelectedDeviceMediaKeyRuntime private constructor(
    private val callId: CallId,
    private val exchange: SelectedDeviceCallMediaKeyExchange,
    private val installer: CallMediaKeyInstaller,
) : CallMediaKeyRuntime {
    /**
     * Every public entry point takes this lock, and the helper ending in Locked relies on it
     * already being held, because a coroutine Mutex is not reentrant.
     */
    private val mutex = Mutex()
    /**
     * Set only by close and never reset, so a closed runtime stays closed.
     */
    private var closed = false
    /**
     * Latches true once the installer reports Ready, so later attempts return Ready without
     * deriving the key again; close clears it.
     */
    private var installed = false

    /**
     * Throws IllegalStateException after close instead of returning null.
     */
    public suspend fun localAdvertisement(): CallSignalBody.MediaKeyAdvertisement? = mutex.withLock {
        check(!closed) { "Selected media-key runtime is closed" }
        val public = exchange.localPublicKeyBytes()
        // The public key bytes are zeroed after building the advertisement, even if building it
        // throws.
        try { CallSignalBody.MediaKeyAdvertisement.fromPublicKeyBytes(public) } finally { public.fill(0) }
    }

    public suspend fun selectedRemoteDevice(): MessagingDeviceAddress? = mutex.withLock {
        if (closed) null else exchange.selectedRemoteDevice()
    }

    /**
     * Reports false after close even if a key had been installed.
     */
    public suspend fun isKeyInstalled(): Boolean = mutex.withLock { !closed && installed }

    public suspend fun selectRemoteDevice(sender: MessagingDeviceAddress): SelectedMediaKeyDeviceResult =
        mutex.withLock {
            if (closed) return@withLock SelectedMediaKeyDeviceResult.Rejected("CALL_MEDIA_KEY_SESSION_CLOSED")
            val selected = try {
                exchange.selectRemoteDevice(sender)
            } catch (_: Exception) {
                return@withLock SelectedMediaKeyDeviceResult.Rejected("CALL_MEDIA_KEY_SELECTION_FAILED")
            }
            when (selected) {
                is CallMediaKeySelectionResult.Rejected -> SelectedMediaKeyDeviceResult.Rejected(selected.code)
                is CallMediaKeySelectionResult.Selected -> when (val install = installIfReadyLocked()) {
                    InstallAttempt.NotReady -> SelectedMediaKeyDeviceResult.Selected(keyInstalled = false)
                    InstallAttempt.Ready -> SelectedMediaKeyDeviceResult.Selected(keyInstalled = true)
                    is InstallAttempt.Failed -> SelectedMediaKeyDeviceResult.Failed(install.code, install.retryable)
                }
            }
        }

    override suspend fun onRemoteMediaKey(
        sender: MessagingDeviceAddress,
        callId: CallId,
        ephemeralPublicKey: ByteArray,
    ): CallMediaKeyRuntimeResult = mutex.withLock {
        if (closed) return@withLock CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_SESSION_CLOSED")
        when (val accepted = try {
            exchange.onRemoteMediaKey(sender, callId, ephemeralPublicKey)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            CallMediaKeyRuntimeResult.Rejected("CALL_MEDIA_KEY_EXCHANGE_FAILED")
        }) {
            // NotReady and Ready both report Applied, so from this path the caller hears about the
            // install only when it fails.
            CallMediaKeyRuntimeResult.Applied -> when (val install = installIfReadyLocked()) {
                InstallAttempt.NotReady, InstallAttempt.Ready -> CallMediaKeyRuntimeResult.Applied
                is InstallAttempt.Failed -> CallMediaKeyRuntimeResult.Failed(install.code, install.retryable)
            }
            is CallMediaKeyRuntimeResult.Rejected, is CallMediaKeyRuntimeResult.Failed -> accepted
        }
    }

    public suspend fun close() = mutex.withLock {
        // A second close does nothing, so the exchange is closed once.
        if (!closed) {
            closed = true
            installed = false
            exchange.close()
        }
    }

    private suspend fun installIfReadyLocked(): InstallAttempt {
        if (installed) return InstallAttempt.Ready
        if (!exchange.isSelectedMediaKeyReady()) return InstallAttempt.NotReady
        val derived = try {
            // The callback copies the key so this method owns its own buffer, which the finally
            // block zeroes.
            exchange.withSelectedMediaKey { it.copyOf() }
        } catch (_: Exception) {
            return InstallAttempt.Failed("MEDIA_E2EE_SELECTED_KEY_UNAVAILABLE", retryable = false)
        }
        return try {
            val result = try {
                CallMediaKey.fromDerivedBytes(derived).use { key -> installer.installMediaKey(callId, key) }
            } catch (error: CancellationException) {
                throw error
            } catch (exception: Exception) {
                MediaE2eeKeyInstallResult.Failed(
                    code = "MEDIA_E2EE_KEY_INSTALL_FAILED",
                    retryable = false,
                )
            }
            when (result) {
                MediaE2eeKeyInstallResult.Ready -> {
                    installed = true
                    InstallAttempt.Ready
                }
                is MediaE2eeKeyInstallResult.Failed ->
                    InstallAttempt.Failed(result.code, result.retryable)
            }
        } finally {
            // Zeroed on every exit, whether the install succeeded, failed or was cancelled.
            derived.fill(0)
        }
    }

    /**
     * Internal outcome that each caller maps onto its own public result type.
     */
    private sealed interface InstallAttempt {
        data object NotReady : InstallAttempt
        data object Ready : InstallAttempt
        data class Failed(val code: String, val retryable: Boolean) : InstallAttempt
    }

    public companion object {
        /**
         * The caller side builds its exchange from the list of responder devices that may answer.
         */
        public fun outgoing(
            callId: CallId,
            localAddress: MessagingDeviceAddress,
            responderDevices: List<MessagingDeviceAddress>,
            installer: CallMediaKeyInstaller,
        ): SelectedDeviceMediaKeyRuntime = SelectedDeviceMediaKeyRuntime(
            callId,
            SelectedDeviceCallMediaKeyExchange.outgoing(callId, localAddress, responderDevices),
            installer,
        )

        /**
         * The answering side builds its exchange knowing the single caller device in advance.
         */
        public fun incoming(
            callId: CallId,
            localAddress: MessagingDeviceAddress,
            callerDevice: MessagingDeviceAddress,
            installer: CallMediaKeyInstaller,
        ): SelectedDeviceMediaKeyRuntime = SelectedDeviceMediaKeyRuntime(
            callId,
            SelectedDeviceCallMediaKeyExchange.incoming(callId, localAddress, callerDevice),
            installer,
        )
    }
}
