package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress
import kotlinx.coroutines.sync.withLock

internal class AutomaticMediaKeyCallRuntime(
    private val delegate: MediaKeyAwareCallRuntime,
) :
    OutgoingCallControlRuntime,
    IncomingCallOfferRuntime,
    CallIceRuntime,
    CallMediaKeyRuntime,
    RecoverableIncomingCallOfferRuntime {
    private suspend fun decorateOfferLocked(
        lower: PreparedCallOperation<IncomingCallOfferResult>,
        binding: PreparationBinding,
        sender: MessagingDeviceAddress,
        callId: CallId,
    ): PreparedCallOperation<IncomingCallOfferResult> {
        val lowerResult = lower.localResult
        // Results other than Ringing carry no media key, so they pass through unchanged after
        // terminal cleanup.
        if (lowerResult !is IncomingCallOfferResult.Ringing) {
            cleanupTerminalLocked()
            return trackedLocked(binding.token, lower)
        }
        // Reuse the token bound during preparation, or bind one for this call and store it on the
        // binding so later steps share it.
        val token = binding.token ?: bindLocked(callId).also { binding.token = it }
        token.locallyAdmitted = true
        token.invitation = binding.invitation
        return when {
            token.invitation != null -> {
                decorateRecoverableOfferLocked(lower, token, lowerResult, sender)
            }

            else -> when (val local = delegate.localMediaKeyAdvertisement(callId)) {
            is LocalMediaKeyAdvertisementResult.Rejected -> {
                // Cancel the lower operation before rejecting; the peer must also be told
                // (remoteRejectRequired).
                lower.cancel()
                PreparedCallOperation(
                    IncomingCallOfferResult.Rejected(
                        local.code,
                        remoteRejectRequired = true,
                        failCurrentLocked(token),
                    ),
                )
            }

            is LocalMediaKeyAdvertisementResult.Ready -> {
                val advertisement = local.body
                // Ringing is reported locally at once; the advertisement is sent only when the
                // operation completes.
                PreparedCallOperation(
                    localResult = lowerResult,
                    completeOperation = {
                        decorateOfferResume(lower, token, sender, callId, lowerResult, advertisement)
                    },
                    cancel = {
                        lower.cancel()
                        failCurrentLocked(token)
                    },
                )
            }
            }
        }
    }

    private fun decorateRecoverableOfferLocked(
        lower: PreparedCallOperation<IncomingCallOfferResult>,
        token: LiveToken,
        lowerResult: IncomingCallOfferResult.Ringing,
        sender: MessagingDeviceAddress,
    ): PreparedCallOperation<IncomingCallOfferResult> {
        token.incomingRinging = lowerResult
        // Completion runs under the token's mutex.
        return PreparedCallOperation(
            localResult = lowerResult,
            completeOperation = {
                token.mutex.withLock {
                    decorateRecoverableOfferResume(lower, token, sender, lowerResult)
                }
            },
            cancel = {
                lower.cancel()
                cleanupTerminalLocked()
            },
        )
    }

    /**
     * Prepares and completes in one step.
     */
    suspend fun notifyIncomingRinging(callId: CallId): IncomingCallLocalControlResult =
        prepareNotifyIncomingRinging(callId).complete()
}
