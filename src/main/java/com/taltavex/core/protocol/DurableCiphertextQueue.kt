/*
 * Stores outgoing per-device encrypted envelopes in a key-value backend and moves each one through
 * the READY, IN_FLIGHT, FAILED_RETRYABLE, FAILED_PERMANENT and SERVER_ACCEPTED states. A sender
 * polls ready(), then opens an attempt with beginDeliveryAttempt, which saves a random nonce. It
 * closes the attempt with a mark call, or on an authorization problem it pauses the item and its
 * sender until resumeAuthorizationPaused. Further namespaces hold pause markers, attempt nonces,
 * and per-message deadline, hold and expiry markers; ready() and beginDeliveryAttempt check these
 * before handing out content. After a deadline passes, invalidateMessage overwrites every copy's
 * ciphertext and fails it permanently.
 */
package com.taltavex.core.protocol

import java.nio.ByteBuffer
import java.util.Base64
import kotlin.text.Charsets

/**
 * The injected clock is read only by assertNotExpired and registerContentDeadline; methods that
 * take an explicit time use that time instead.
 */
class DurableCiphertextQueue(
    private val backend: ProtocolStateBackend,
    val domain: CiphertextQueueDomain = CiphertextQueueDomain.MESSAGE,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Each name gets a domain-specific prefix, so queues of different domains on one backend use
    // different namespace strings.
    private val NS_QUEUE = namespace("transport.ciphertext_queue.v1")
    private val NS_AUTH_ITEMS = namespace("transport.auth_paused_items.v1")
    private val NS_AUTH_SENDERS = namespace("transport.auth_paused_senders.v1")
    private val NS_ATTEMPTS = namespace("transport.ciphertext_attempt_lease.v1")
    private val NS_EXPIRY = namespace("transport.content_expiry.v1")
    private val NS_EXPIRED = namespace("transport.content_expired.v1")
    private val NS_HELD = namespace("transport.content_held.v1")
    private fun namespace(ordinary: String): String = when (domain) {
        CiphertextQueueDomain.MESSAGE -> ordinary
        CiphertextQueueDomain.CAPABILITY_CONTROL -> "ephemeral.control.$ordinary"
        CiphertextQueueDomain.RECEIPT_CONTROL -> "receipt.control.$ordinary"
        CiphertextQueueDomain.CONFERENCE_CONTROL -> "conference.control.$ordinary"
        CiphertextQueueDomain.SOCIAL_CONTROL -> "social.control.$ordinary"
        CiphertextQueueDomain.GROUP_CHAT -> "group.chat.$ordinary"
    }

    // The queue id depends only on message and recipient, so enqueuing the same pair again
    // overwrites the earlier row and resets it to READY with zero attempts.
    fun enqueue(envelope: EncryptedDeviceEnvelope): QueuedEncryptedEnvelope {
        assertNotExpired(envelope.messageId)
        require(envelope.ciphertext.isNotEmpty()) { "Cannot queue an empty ciphertext" }
        val item = QueuedEncryptedEnvelope(
            queueId = queueId(envelope),
            envelope = envelope.copy(ciphertext = envelope.ciphertext.copyOf()),
            state = OutgoingCiphertextState.READY,
            attemptCount = 0,
            nextAttemptAtEpochMillis = envelope.createdAtEpochMillis,
        )
        // The item becomes due once the caller's time reaches the envelope's creation time.
        backend.put(NS_QUEUE, item.queueId, QueueCodec.encode(item))
        return item
    }

    // Pause sets are read once per call. Items are sorted oldest-created first and then cut to the
    // limit. For example, eligible items created at 5, 3 and 9 with limit 2 yield the items from 3
    // and 5.
    fun ready(nowEpochMillis: Long, limit: Int = 100): List<QueuedEncryptedEnvelope> {
        require(limit in 1..500) { "Queue batch limit must be 1-500" }
        val paused = authKeys(NS_AUTH_ITEMS)
        val pausedSenders = authKeys(NS_AUTH_SENDERS)
        return allItems().asSequence()
            .filter { it.queueId !in paused && senderKey(it.envelope.sender) !in pausedSenders }
            .filter { !deliveryHeld(it.envelope.messageId) && !expired(it.envelope.messageId, nowEpochMillis) }
            .filter { (it.state == OutgoingCiphertextState.READY || it.state == OutgoingCiphertextState.FAILED_RETRYABLE) && it.nextAttemptAtEpochMillis <= nowEpochMillis }
            .sortedBy { it.envelope.createdAtEpochMillis }
            .take(limit)
            .toList()
    }

    // Looks up the hashed sender key, not the raw address.
    fun authorizationPaused(sender: MessagingDeviceAddress): Boolean = authMarker(NS_AUTH_SENDERS, senderKey(sender))

    fun isAuthorizationPaused(queueId: String): Boolean = authMarker(NS_AUTH_ITEMS, queueId)

    // Applies the same checks as ready() to one item, reading each marker from the backend.
    fun isReadyForDelivery(item: QueuedEncryptedEnvelope, nowEpochMillis: Long): Boolean =
        (item.state == OutgoingCiphertextState.READY || item.state == OutgoingCiphertextState.FAILED_RETRYABLE) &&
            item.nextAttemptAtEpochMillis <= nowEpochMillis && !isAuthorizationPaused(item.queueId) && !authorizationPaused(item.envelope.sender) &&
            !deliveryHeld(item.envelope.messageId) && !expired(item.envelope.messageId, nowEpochMillis)

    // Deliverability is checked before markInFlight increments attemptCount. The 17-byte nonce
    // stored under the queue id links later callbacks to this attempt, and any later start or mark
    // call deletes or replaces it.
    fun beginDeliveryAttempt(queueId: String): CiphertextDeliveryAttempt = backend.transaction {
        val current = checkNotNull(get(queueId)) { "Unknown outgoing ciphertext queue item" }
        assertCanDeliver(current.envelope.messageId)
        val item = markInFlight(queueId)
        val nonce = ByteArray(17); ATTEMPT_RANDOM.nextBytes(nonce); nonce[0] = 1
        backend.put(NS_ATTEMPTS, queueId, nonce)
        // The caller receives a copy, so changing its array cannot alter the stored nonce.
        CiphertextDeliveryAttempt(item, nonce.copyOf())
    }

    // Returns false if the row is gone, or if it expired (which also invalidates it). It also
    // returns false when the row is no longer this exact in-flight attempt.
    fun markAuthorizationPaused(expected: CiphertextDeliveryAttempt, nowEpochMillis: Long): Boolean = backend.transaction {
        val current = get(expected.item.queueId) ?: return@transaction false
        if (expired(current.envelope.messageId, nowEpochMillis)) { invalidateMessage(current.envelope.messageId); return@transaction false }
        if (!sameInFlight(current, expected.item) || !expected.matches(backend.get(NS_ATTEMPTS, current.queueId))) return@transaction false
        // The item and sender markers are both written, so ready() skips the item even though the
        // refund makes it retryable and due now.
        backend.put(NS_AUTH_ITEMS, current.queueId, AUTH_MARKER)
        backend.put(NS_AUTH_SENDERS, senderKey(current.envelope.sender), AUTH_MARKER)
        refundAuthorization(current, nowEpochMillis)
        true
    }

    // Uses the same guards as markAuthorizationPaused but refunds without writing any pause
    // marker.
    fun refundObsoleteAuthorizationAttempt(expected: CiphertextDeliveryAttempt, nowEpochMillis: Long): Boolean = backend.transaction {
        val current = get(expected.item.queueId) ?: return@transaction false
        if (expired(current.envelope.messageId, nowEpochMillis)) { invalidateMessage(current.envelope.messageId); return@transaction false }
        if (!sameInFlight(current, expected.item) || !expected.matches(backend.get(NS_ATTEMPTS, current.queueId))) return@transaction false
        refundAuthorization(current, nowEpochMillis); true
    }

    // Only paused items from this sender that are FAILED_RETRYABLE and, if a set is given, in that
    // set become due now and are unpaused. It returns how many were resumed.
    fun resumeAuthorizationPaused(sender: MessagingDeviceAddress, nowEpochMillis: Long, eligibleMessageIds: Set<String>? = null): Int = backend.transaction {
        require(nowEpochMillis > 0)
        var resumed = 0
        authKeys(NS_AUTH_ITEMS).forEach { id ->
            val item = get(id)
            if (item != null && item.envelope.sender == sender && item.state == OutgoingCiphertextState.FAILED_RETRYABLE && (eligibleMessageIds == null || item.envelope.messageId in eligibleMessageIds)) {
                backend.put(NS_QUEUE, id, QueueCodec.encode(item.copy(nextAttemptAtEpochMillis = nowEpochMillis)))
                backend.delete(NS_AUTH_ITEMS, id); resumed++
            }
        }
        // The sender marker is removed even when the set excluded some items; those items stay
        // paused by their own marker.
        backend.delete(NS_AUTH_SENDERS, senderKey(sender))
        resumed
    }

    // Swapping the expected ciphertext in before == limits that comparison to the other fields,
    // and the ciphertext is then compared by content. attemptCount > 0 rejects rows that were
    // never started.
    private fun sameInFlight(current: QueuedEncryptedEnvelope, expected: QueuedEncryptedEnvelope): Boolean =
        current.state == OutgoingCiphertextState.IN_FLIGHT && current.queueId == expected.queueId && current.attemptCount == expected.attemptCount && current.attemptCount > 0 &&
            current.envelope.copy(ciphertext = expected.envelope.ciphertext) == expected.envelope &&
            current.envelope.ciphertext.contentEquals(expected.envelope.ciphertext)

    // Undoes the attempt count that markInFlight added, so a count of 3 returns to 2. Deleting the
    // nonce leaves nothing for a later callback of this attempt to match.
    private fun refundAuthorization(item: QueuedEncryptedEnvelope, nowEpochMillis: Long) {
        require(nowEpochMillis > 0)
        backend.put(NS_QUEUE, item.queueId, QueueCodec.encode(item.copy(
            state = OutgoingCiphertextState.FAILED_RETRYABLE,
            attemptCount = item.attemptCount - 1,
            nextAttemptAtEpochMillis = nowEpochMillis,
        )))
        backend.delete(NS_ATTEMPTS, item.queueId)
    }

    // Any stored value other than AUTH_MARKER throws instead of being read as unpaused.
    private fun authMarker(namespace: String, key: String): Boolean = backend.get(namespace, key)?.also {
        if (!it.contentEquals(AUTH_MARKER)) throw ProtocolStateCorruptionException("Invalid authorization pause format")
    } != null

    // Validates every marker in the namespace and collects its key.
    private fun authKeys(namespace: String): Set<String> =
        backend.entries(namespace).mapTo(HashSet()) {
            if (!it.value.contentEquals(AUTH_MARKER)) throw ProtocolStateCorruptionException("Invalid authorization pause format")
            it.key
        }

    // Prefixing the account id with its length stops a ':' inside an account id from making two
    // different account/device pairs hash the same input. The SHA-256 digest is then
    // base64url-encoded for use as a key.
    private fun senderKey(sender: MessagingDeviceAddress): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            java.security.MessageDigest.getInstance("SHA-256").digest("raven.delivery-auth-sender/v1\n${sender.accountId.value.length}:${sender.accountId.value}:${sender.deviceId}".toByteArray(Charsets.UTF_8)),
        )

    private companion object {
        val AUTH_MARKER = byteArrayOf(1)
        // One shared generator supplies every attempt nonce.
        val ATTEMPT_RANDOM = java.security.SecureRandom()
    }

    /** Converts interrupted in-flight attempts to retryable failures, invalidating expired content. */
    fun recoverInterrupted(nowEpochMillis: Long) {
        backend.transaction {
            // The next attempt time is set to the given time, so recovered items are due
            // immediately.
            require(nowEpochMillis > 0)
            allItems().filter { it.state == OutgoingCiphertextState.IN_FLIGHT }.forEach {
                if (expired(it.envelope.messageId, nowEpochMillis)) invalidateMessage(it.envelope.messageId)
                else markRetryableFailure(it.queueId, nowEpochMillis)
            }
        }
    }

    /** Returns all distinct persisted message identifiers without exposing ciphertext. */
    fun messageIds(): Set<String> = allItems().mapTo(mutableSetOf()) { it.envelope.messageId }

    // Returns the stored row whatever its pause, hold or expiry status.
    fun get(queueId: String): QueuedEncryptedEnvelope? = backend.get(NS_QUEUE, queueId)?.let(QueueCodec::decode)

    // Scans every row. The order by recipient account, then device, gives callers a stable
    // sequence.
    fun itemsForMessage(messageId: String): List<QueuedEncryptedEnvelope> {
        require(messageId.isNotBlank()) { "Logical message id must not be blank" }
        return allItems().filter { it.envelope.messageId == messageId }
            .sortedWith(compareBy<QueuedEncryptedEnvelope> { it.envelope.recipient.accountId.value }.thenBy { it.envelope.recipient.deviceId })
    }

    fun find(messageId: String, recipient: MessagingDeviceAddress): QueuedEncryptedEnvelope? =
        itemsForMessage(messageId).firstOrNull { it.envelope.recipient == recipient }

    // Opens no transaction of its own, so the caller's transaction must cover it. Accepted and
    // already-failed rows are left alone, and the result lists each affected message id once.
    internal fun invalidateForRecipientInCurrentTransaction(recipient: MessagingDeviceAddress): Set<String> {
        val affected = allItems().filter {
            it.envelope.recipient == recipient &&
                it.state != OutgoingCiphertextState.SERVER_ACCEPTED &&
                it.state != OutgoingCiphertextState.FAILED_PERMANENT
        }
        affected.forEach {
            backend.put(NS_QUEUE, it.queueId, QueueCodec.encode(it.copy(state = OutgoingCiphertextState.FAILED_PERMANENT)))
            backend.delete(NS_ATTEMPTS, it.queueId)
        }
        return affected.mapTo(mutableSetOf()) { it.envelope.messageId }
    }

    // Deleting the previous nonce here stops an older attempt's callbacks from matching after a
    // restart.
    fun markInFlight(queueId: String): QueuedEncryptedEnvelope = mutate(queueId) {
        assertCanDeliver(it.envelope.messageId)
        backend.delete(NS_ATTEMPTS, queueId)
        it.copy(state = OutgoingCiphertextState.IN_FLIGHT, attemptCount = it.attemptCount + 1)
    }

    fun markRetryableFailure(queueId: String, nextAttemptAtEpochMillis: Long): QueuedEncryptedEnvelope {
        return mutate(queueId) {
            // Runs inside mutate's transaction after the expiry check, so a time of zero or less
            // throws and nothing is written.
            require(nextAttemptAtEpochMillis > 0) { "Next retry time must be set" }
            backend.delete(NS_ATTEMPTS, queueId)
            it.copy(
            state = OutgoingCiphertextState.FAILED_RETRYABLE,
            nextAttemptAtEpochMillis = nextAttemptAtEpochMillis,
        ) }
    }

    // Clears the nonce so no open attempt can later refund or pause this item.
    fun markPermanentFailure(queueId: String): QueuedEncryptedEnvelope =
        mutate(queueId) { backend.delete(NS_ATTEMPTS, queueId); it.copy(state = OutgoingCiphertextState.FAILED_PERMANENT) }

    fun markServerAccepted(queueId: String): QueuedEncryptedEnvelope =
        mutate(queueId) { backend.delete(NS_ATTEMPTS, queueId); it.copy(state = OutgoingCiphertextState.SERVER_ACCEPTED) }

    // A missing row is a no-op, and any state other than SERVER_ACCEPTED throws. The row's pause
    // marker and nonce are removed along with it.
    fun removeAccepted(queueId: String) {
        val current = get(queueId) ?: return
        check(current.state == OutgoingCiphertextState.SERVER_ACCEPTED) {
            "Only server-accepted ciphertext may be removed from the durable queue"
        }
        backend.delete(NS_QUEUE, queueId)
        backend.delete(NS_AUTH_ITEMS, queueId)
        backend.delete(NS_ATTEMPTS, queueId)
    }

    private fun allItems(): List<QueuedEncryptedEnvelope> =
        backend.entries(NS_QUEUE).map { QueueCodec.decode(it.value) }


    // Read, expiry check, transform and write share one transaction. Any mark call on expired
    // content, markServerAccepted included, therefore throws CiphertextMessageExpiredException and
    // changes nothing.
    private fun mutate(
        queueId: String,
        transform: (QueuedEncryptedEnvelope) -> QueuedEncryptedEnvelope,
    ): QueuedEncryptedEnvelope = backend.transaction {
        val current = checkNotNull(get(queueId)) {
            "Unknown outgoing ciphertext queue item"
        }
        assertNotExpired(current.envelope.messageId)
        val updated = transform(current)
        backend.put(NS_QUEUE, queueId, QueueCodec.encode(updated))
        updated
    }

    // The account id is base64url-encoded so its characters cannot collide with the '.'
    // separators. For example, message "m1", account "ab" and a device id printing as 7 give
    // "m1.YWI.7".
    private fun queueId(envelope: EncryptedDeviceEnvelope): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return "${envelope.messageId}.${encoder.encodeToString(
            envelope.recipient.accountId.value.toByteArray(Charsets.UTF_8)
        )}.${envelope.recipient.deviceId}"
    }



    // Must be called inside the caller's transaction. The deadline must be in the future by the
    // injected clock, and a repeat call may only restate the same value.
    internal fun registerContentDeadline(
        messageId: String,
        expiresAtEpochMillis: Long,
        holdDelivery: Boolean,
    ) {
        require(expiresAtEpochMillis > nowEpochMillis())
        assertNotExpired(messageId)
        val existing = contentDeadline(messageId)
        check(existing == null || existing == expiresAtEpochMillis) {
            "Content deadline cannot be renewed"
        }
        // Stored as 9 bytes: a leading 1, then the big-endian deadline that contentDeadline
        // expects.
        backend.put(
            NS_EXPIRY,
            contentKey(messageId),
            ByteBuffer.allocate(9).put(1).putLong(expiresAtEpochMillis).array(),
        )
        // A later call with holdDelivery false does not clear an existing hold.
        if (holdDelivery) backend.put(NS_HELD, contentKey(messageId), AUTH_MARKER)
    }

    fun deliveryHeld(messageId: String): Boolean = marker(NS_HELD, messageId)
    fun terminallyExpired(messageId: String): Boolean = marker(NS_EXPIRED, messageId)

    // The terminal marker wins regardless of time. Otherwise the deadline is inclusive: with a
    // deadline of 1000, a time of 1000 counts as expired.
    fun expired(messageId: String, nowEpochMillis: Long): Boolean {
        if (terminallyExpired(messageId)) return true
        val deadline = contentDeadline(messageId) ?: return false
        return nowEpochMillis >= deadline
    }

    // Must run in the caller's transaction. It fails unless a deadline and a hold both exist.
    internal fun releaseHeldInCurrentTransaction(messageId: String) {
        assertNotExpired(messageId)
        check(contentDeadline(messageId) != null && deliveryHeld(messageId)) {
            "No held content fanout"
        }
        backend.delete(NS_HELD, contentKey(messageId))
    }

    // Returns false when there is no deadline or it has not yet arrived; otherwise it invalidates
    // the message.
    fun expireMessage(messageId: String, nowEpochMillis: Long): Boolean = backend.transaction {
        val deadline = contentDeadline(messageId) ?: return@transaction false
        if (nowEpochMillis < deadline) return@transaction false
        invalidateMessage(messageId)
    }

    // Only messages with a registered deadline can be invalidated. The terminal marker keeps
    // expired() true at any time, and the result is true even when no rows exist.
    fun invalidateMessage(messageId: String): Boolean = backend.transaction {
        if (contentDeadline(messageId) == null) return@transaction false
        backend.put(NS_EXPIRED, contentKey(messageId), AUTH_MARKER)
        itemsForMessage(messageId).forEach {
            // Every copy's ciphertext is replaced by a one-byte array and failed permanently, and
            // its pause marker and nonce are cleared.
            backend.put(NS_QUEUE, it.queueId, QueueCodec.encode(it.copy(
                envelope = it.envelope.copy(ciphertext = byteArrayOf(0)),
                state = OutgoingCiphertextState.FAILED_PERMANENT,
            )))
            backend.delete(NS_AUTH_ITEMS, it.queueId)
            backend.delete(NS_ATTEMPTS, it.queueId)
        }
        backend.delete(NS_HELD, contentKey(messageId))
        true
    }

    // Uses the injected clock, not a caller-supplied time.
    internal fun assertNotExpired(messageId: String) {
        if (expired(messageId, nowEpochMillis())) throw CiphertextMessageExpiredException()
    }

    // Expiry is checked before hold, so expired held content throws the expiry exception.
    private fun assertCanDeliver(messageId: String) {
        assertNotExpired(messageId)
        if (deliveryHeld(messageId)) throw CiphertextDeliveryHeldException()
    }

    // Keys content rows by the base64url form of the message id's UTF-8 bytes.
    private fun contentKey(messageId: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(messageId.encodeToByteArray())

    // Unlike the authorization markers, a bad value here throws IllegalStateException.
    private fun marker(namespace: String, messageId: String): Boolean =
        backend.get(namespace, contentKey(messageId))?.also {
            check(it.contentEquals(AUTH_MARKER)) { "Invalid content control marker" }
        } != null

    private fun contentDeadline(messageId: String): Long? {
        val raw = backend.get(NS_EXPIRY, contentKey(messageId)) ?: return null
        // A wrong length or leading byte, or a deadline that is zero or less, throws
        // IllegalArgumentException.
        require(raw.size == 9 && raw[0] == 1.toByte()) { "Invalid content deadline" }
        return ByteBuffer.wrap(raw, 1, 8).long.also { require(it > 0) }
    }

}
