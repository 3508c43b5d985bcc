package com.taltavex.core.calls

import com.taltavex.core.messaging.IncomingContentControlReceiver
import com.taltavex.core.messaging.MessagingProtocolSerializer
import com.taltavex.core.messaging.RecipientE2eeSessionResolver
import com.taltavex.core.network.SecureMessageDeliveryEngine
import com.taltavex.core.protocol.TransactionalE2eeOutbox
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Drain loop that sends queued conference control messages to ready devices.
// Members used here but declared elsewhere in this class:
//   fun admitSend(control: ConferenceRoomControl, now: CallInvitationClockReading): Boolean
//   private fun cancelControl(control: ConferenceRoomControl)
//   fun assertActive()
class ConferenceControlService(
    internal val outbox: TransactionalE2eeOutbox,
    private val resolver: RecipientE2eeSessionResolver,
    internal val clock: CallInvitationClock,
    internal val store: ConferenceControlStore,
    private val delivery: SecureMessageDeliveryEngine,
    private val serializer: MessagingProtocolSerializer,
) : IncomingContentControlReceiver, AutoCloseable {
    /**
     * Only one drain pass runs at a time; a concurrent call waits for the current pass.
     */
    private val drainMutex = Mutex()

    /**
     * Volatile so a close from another thread is seen by the running loop.
     */
    @Volatile
    internal var closed = false

    suspend fun drainControls() = withContext(Dispatchers.IO) {
        drainMutex.withLock {
            assertActive()
            // A snapshot taken once; controls added during the pass wait for the next drain.
            val pending = serializer.serialized { store.pendingControls() }
            for (control in pending) {
                // Checked between controls, so a control already started finishes.
                if (closed) break
                try {
                    // If canPrepare is false, the resolver is never called.
                    val prepared = serializer.serialized { store.canPrepare(control) } &&
                        resolver.withReadyDevices(control.recipient.accountId) { devices ->
                        outbox.inSharedTransaction {
                            if (admitSend(control, clock.read())) {
                                // A recipient missing from the ready devices gets its control
                                // cancelled and the error recorded, and nothing is queued.
                                if (control.recipient !in devices) {
                                    cancelControl(control)
                                    store.error("CONFERENCE_DEVICE_REVOKED")
                                    false
                                } else {
                                    val messageId = control.operationId.toString()
                                    outbox.setControlDeadline(messageId, control.expiresAt)
                                    val payload = ConferenceRoomControlCodec.encode(control)
                                    try {
                                        // Plan and encrypt/queue inside the same outbox transaction.
                                        outbox.planRecipients(messageId, listOf(control.recipient))
                                        outbox.encryptAndQueue(
                                            messageId,
                                            control.recipient,
                                            payload,
                                        )
                                    } finally {
                                        // Cleared in finally so the encoded control is wiped even
                                        // when planning or encryption throws.
                                        payload.fill(0)
                                    }
                                    true
                                }
                            } else {
                                false
                            }
                        }
                    }
                    if (!prepared) {
                        continue
                    }
                    for (messageId in serializer.serialized { store.idsAfterDurableAdmission(control) }) {
                        // Once the store answers false, the remaining ids are not submitted, but
                        // drainAfterWebsocketSubmit still runs.
                        if (serializer.serialized { store.drainQueueBeforeWebsocketSubmit(control) }) {
                            delivery.drainQueueIds(listOf(messageId))
                        } else {
                            break
                        }
                    }
                    serializer.serialized { store.drainAfterWebsocketSubmit(control) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failing control is skipped; the loop goes on with the next one.
                }
            }
        }
    }
}
