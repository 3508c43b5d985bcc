/*
 * Saves a chat draft to protected local storage with commitChatDraft, then asks the sender to
 * deliver the queued message by its returned id. The result is turned into a user-facing text in
 * notice and an urgency flag in noticeCritical. Both are Compose MutableState values shared with
 * the caller. The steps must run in order: commit, then a cancellation check, then delivery.
 * Cancellation is rethrown, and any other Exception becomes a notice that depends on whether the
 * commit had finished.
 */
package com.taltavex.feature.chat

import androidx.compose.runtime.MutableState
import com.taltavex.core.messaging.ChatDraftStore
import com.taltavex.core.messaging.ChatDraftSubmission
import com.taltavex.core.messaging.DurableOutgoingTextSender
import com.taltavex.core.messaging.OutgoingMessageResult
import com.taltavex.core.messaging.commitChatDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Apart from cancellation, the outcome reaches the caller only through the two state values, since
 * ordinary exceptions are caught below.
 */
internal suspend fun chatRouteSendAttempt(
    scope: CoroutineScope,
    drafts: ChatDraftStore,
    attempt: ChatDraftSubmission,
    outgoingTextSender: DurableOutgoingTextSender,
    notice: MutableState<String?>,
    noticeCritical: MutableState<Boolean>
) {
    // Becomes true once the draft has been committed to protected local storage.
    var localRecordStored = false
    try {
        // The returned id is the only link to the stored record. If this call throws,
        // localRecordStored stays false.
        val messageId = commitChatDraft(
            drafts,
            attempt,
            outgoingTextSender
        )
        // This is set only after the commit returns, so the catch block can tell a failure before
        // persistence from one after it.
        localRecordStored = true
        // If the scope was cancelled after the commit, delivery is skipped. The stored message
        // remains, and the notice is left untouched.
        scope.coroutineContext.ensureActive()
        val result =
                outgoingTextSender.deliverQueued(messageId)
        when (result) {
            is OutgoingMessageResult.ServerAccepted -> {
                notice.value = null
                noticeCritical.value = false
            }

            is OutgoingMessageResult.RetryPending -> {
                // Retry cases are never critical. Both negotiation codes show the same text, and
                // an unknown code is shown in parentheses, for example "(X)".
                noticeCritical.value = false
                notice.value =
                    when (result.code) {
                        "TRANSPORT_NOT_CONFIGURED" ->
                            "Saved locally — secure transport is not configured yet."

                        "CAPABILITY_NEGOTIATION_PENDING" ->
                            "Очікуємо підтвердження підтримки режиму на пристроях отримувача / " +
                                    "Waiting for recipient device support confirmation."

                        "CAPABILITY_NEGOTIATION_EXPIRED" ->
                            "Очікуємо підтвердження підтримки режиму на пристроях отримувача / " +
                                    "Waiting for recipient device support confirmation."

                        "RECIPIENT_CONTENT_POLICY_UNSUPPORTED" ->
                            "Отримувачу потрібно оновити RAVEN на всіх пристроях. " +
                                    "Повідомлення ще не надіслано / " +
                                    "Update RAVEN on all recipient devices. Message has not been sent."

                        "RATE_LIMITED" ->
                            "Encrypted message is waiting for retry."

                        else ->
                            "Message is stored securely and pending retry (${result.code})."
                    }
            }

            is OutgoingMessageResult.PermanentFailure -> {
                // Permanent failures are flagged critical, unlike retries.
                noticeCritical.value = true
                notice.value =
                    when (result.code) {
                        "RECIPIENT_VERIFICATION_REQUIRED" ->
                            "Security key or device state changed. Verify the contact before sending again."

                        "RECIPIENT_IDENTITY_CHANGED" ->
                            "Recipient security key changed. Verify the contact before sending again."

                        else -> "Secure send blocked (${result.code})."
                    }
            }
        }
    } catch (error: CancellationException) {
        // This clause must stay above catch Exception because CancellationException is itself an
        // Exception. Without it, cancellation would be swallowed and shown as a notice.
        throw error
    } catch (_: Exception) {
        // If the commit throws, the flag is false, so the notice is critical and says the draft is
        // retained. If delivery throws, the flag is true, so the notice is non-critical and says
        // the message is pending retry.
        noticeCritical.value = !localRecordStored
        notice.value =
            if (localRecordStored) {
                "Message is stored securely and pending retry."
            } else {
                "Message could not be confirmed in protected storage. Your draft is retained."
            }
    }
}
