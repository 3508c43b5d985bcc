/*
 * Sends one media key advertisement to every device of a single peer account, with one dispatch
 * and one newly reserved sequence number per device. send either calls sendOnce directly or hands
 * it as a block to the optional dispatch order, together with the call id and advertisement.
 * sendOnce rejects an invalid recipient list before anything is sent. It then stops at the first
 * failing device, so devices earlier in the list may already have been sent the advertisement.
 * Every failure sendOnce reports is marked non-retryable.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.RecipientDeviceKeyBundle
import kotlin.coroutines.cancellation.CancellationException

internal class CallMediaKeyAdvertisementDispatcher(
    private val dispatcher: OutboundCallSignalDispatcher,
    private val sequenceSource: CallSignalSequenceSource,
    private val dispatchOrder: CallWireDispatchOrder? = null
) {
    suspend fun send(
        callId: CallId,
        recipients: List<RecipientDeviceKeyBundle>,
        advertisement: CallSignalBody.MediaKeyAdvertisement
    ): OutboundCallSignalDispatchResult {
        // Without dispatchOrder, sendOnce runs directly.
        val order = dispatchOrder
        return if (order == null) {
            sendOnce(callId, recipients, advertisement)
        } else {
            order.dispatchOrdered(callId, advertisement) { sendOnce(callId, recipients, advertisement) }
        }
    }

    private suspend fun sendOnce(
        callId: CallId,
        recipients: List<RecipientDeviceKeyBundle>,
        advertisement: CallSignalBody.MediaKeyAdvertisement
    ): OutboundCallSignalDispatchResult {
        validateRecipients(recipients)?.let {
            return OutboundCallSignalDispatchResult.Failed(it, retryable = false)
        }
        for (recipient in recipients) {
            // Each device takes its own reservation before its send, so a device whose send then
            // fails has still used a sequence number.
            val sequenceNumber = try {
                sequenceSource.reserve()
            } catch (_: Exception) {
                return OutboundCallSignalDispatchResult.Failed(
                    "CALL_SIGNAL_SEQUENCE_EXHAUSTED",
                    retryable = false
                )
            }
            val result = try {
                dispatcher.send(callId, recipient, sequenceNumber, advertisement)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                return OutboundCallSignalDispatchResult.Failed(
                    "CALL_MEDIA_KEY_SIGNAL_DISPATCH_FAILED",
                    retryable = false
                )
            }
            if (result is OutboundCallSignalDispatchResult.Failed) {
                // Keeps the dispatcher's error code but forces retryable to false, whatever the
                // inner result said.
                return OutboundCallSignalDispatchResult.Failed(result.code, retryable = false)
            }
        }
        return OutboundCallSignalDispatchResult.Sent
    }

    // Returns an error code unless the recipients are distinct devices of one account in ascending device order.
    private fun validateRecipients(recipients: List<RecipientDeviceKeyBundle>): String? =
        when {
            // Checks run top to bottom, so an empty or oversized list reports that code before any
            // account or ordering check.
            recipients.isEmpty() -> "CALL_MEDIA_KEY_NO_RECIPIENTS"
            recipients.size > MAX_RECIPIENT_DEVICES -> "CALL_MEDIA_KEY_TOO_MANY_RECIPIENTS"
            recipients.map { it.address.accountId }.distinct().size != 1 ->
                "CALL_MEDIA_KEY_RECIPIENT_ACCOUNT_MISMATCH"
            recipients.map { it.address }.distinct().size != recipients.size ->
                "CALL_MEDIA_KEY_DUPLICATE_RECIPIENT"
            // Example: device ids [1, 3, 2] differ from their sorted form [1, 2, 3] and are
            // rejected, while [1, 2, 3] passes.
            recipients.map { it.address.deviceId }.let { deviceIds -> deviceIds != deviceIds.sorted() } ->
                "CALL_MEDIA_KEY_NONCANONICAL_RECIPIENTS"
            recipients.any { it.bundle.deviceId != it.address.deviceId } ->
                "CALL_MEDIA_KEY_BUNDLE_DEVICE_MISMATCH"
            else -> null
        }

    private companion object {
        /**
         * A list of 65 devices is rejected and a list of exactly 64 is accepted.
         */
        const val MAX_RECIPIENT_DEVICES = 64
    }
}
