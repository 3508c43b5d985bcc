// Stand-in for the RAVEN backend (see BackendStandIn.kt): its in-memory state and the JSON checks its handlers share.
package com.taltavex.stubs.backend

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

class Account(val id: String, val displayName: String, val proofHash: String?, val createdAt: Long) {
    /** Bumped whenever a device is added or revoked; sent as a decimal string. */
    var revision = 1L
    var nextDeviceId = 1
    val devices = sortedMapOf<Int, Device>()
    /** Kept for a recoverable registration, whose retry with the same proof gets the same token back. */
    var registrationToken: String? = null
    var presence: Presence? = null
    var nearby: Nearby? = null

    /** Devices a peer may address: published a prekey bundle and not revoked. */
    val reachable: List<Device> get() = devices.values.filter { it.bundle != null && it.status != REVOKED }
}

class Device(val account: Account, val id: Int) {
    var status = ACTIVE
    var tokenHash: String? = null
    var tokenExpiresAt = Long.MAX_VALUE
    var bundle: JSONObject? = null
    var contentCapable = false
    var pushToken: String? = null
    var pushRevision = 0L
    val messages = EnvelopeQueue()
    val signals = EnvelopeQueue()
    /** Idempotency-Key to (body hash, answer). */
    val answered = HashMap<String, Pair<String, Reply>>()
    val key: String get() = "${account.id}:$id"
}

class Presence(val online: Boolean, val audience: Set<String>, val at: Long)

class Nearby(val latitude: Double, val longitude: Double, val sessionId: String, val at: Long)

class Envelope(val seq: Long, val id: String, val json: JSONObject, val expiresAt: Long = Long.MAX_VALUE)

/** One device's FIFO queue; acknowledged ids stay as tombstones so a repeated ack gets the same answer. */
class EnvelopeQueue {
    private var nextSeq = 1L
    val items = LinkedHashMap<String, Envelope>()
    /** Acknowledged id to (envelope, answer). */
    val acknowledged = HashMap<String, Pair<JSONObject, JSONObject>>()

    fun add(id: String, json: JSONObject, expiresAt: Long = Long.MAX_VALUE) {
        items[id] = Envelope(nextSeq++, id, json, expiresAt)
    }

    /** Cursors are the last delivered sequence number, as canonical unpadded base64url. */
    fun cursor(seq: Long): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(ByteBuffer.allocate(8).putLong(seq).array())

    fun seqOf(cursor: String): Long? = runCatching {
        val bytes = Base64.getUrlDecoder().decode(cursor)
        require(bytes.size == 8 && cursor(ByteBuffer.wrap(bytes).long) == cursor)
        ByteBuffer.wrap(bytes).long.takeIf { it in 1 until nextSeq }
    }.getOrNull()
}

class StandInState {
    val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Device>()
    val challenges = EnrollmentChallenges()
    val links = HashMap<String, DeviceLink>()
    val files = HashMap<String, StoredFile>()
    val oneViews = HashMap<String, OneView>()
    val random = SecureRandom()

    fun now(): Long = System.currentTimeMillis()

    fun account(id: String): Account = accounts[id] ?: throw Refusal(404)

    fun addAccount(id: String, displayName: String, proofHash: String?): Account =
        Account(id, displayName, proofHash, now()).also { accounts[id] = it }

    /** Adds the account's next device with a fresh token and returns that token. */
    fun addDevice(account: Account, id: Int = account.nextDeviceId, tokenExpiresAt: Long = Long.MAX_VALUE): String {
        val device = Device(account, id)
        val token = "rvs1_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32))
        device.tokenHash = sha256Hex(token.encodeToByteArray())
        device.tokenExpiresAt = tokenExpiresAt
        tokens[device.tokenHash!!] = device
        account.devices[id] = device
        account.nextDeviceId = maxOf(account.nextDeviceId, id + 1)
        account.revision += 1
        return token
    }

    fun revoke(device: Device) {
        device.status = REVOKED
        device.tokenHash?.let(tokens::remove)
        device.tokenHash = null
        device.messages.items.clear()
        device.signals.items.clear()
        device.account.revision += 1
    }

    fun authenticate(header: String?): Device? {
        val token = header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ") ?: return null
        val device = tokens[sha256Hex(token.encodeToByteArray())] ?: return null
        return device.takeIf { it.status != REVOKED && now() < it.tokenExpiresAt }
    }

    fun bytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
}

/**
 * Runs [answer] once per Idempotency-Key of the caller: a repeat with the same body gets the stored answer,
 * one with another body is refused.
 */
fun idempotent(call: Call, scope: String, answer: () -> Reply): Reply {
    val key = call.header("Idempotency-Key") ?: return answer()
    val bodyHash = sha256Hex(call.body)
    call.caller.answered["$scope:$key"]?.let { (hash, reply) -> return if (hash == bodyHash) reply else throw Refusal(409) }
    return answer().also { call.caller.answered["$scope:$key"] = bodyHash to it }
}

const val ACTIVE = "ACTIVE"
const val REVOKED = "REVOKED"
const val HIGH_RISK = "HIGH_RISK"
val ACCOUNT_ID = Regex("[a-z0-9_]{3,64}")
val REQUEST_ID = Regex("[A-Za-z0-9._:-]{8,128}")

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun JSONObject.text(name: String, maxLength: Int = 256): String {
    val value = get(name)
    require(value is String && value.isNotBlank() && value.length <= maxLength && value.none { it == '\r' || it == '\n' })
    return value
}

fun JSONObject.long(name: String): Long {
    val value = get(name)
    require(value is Int || value is Long)
    return (value as Number).toLong()
}

fun JSONObject.int(name: String): Int = long(name).also { require(it in Int.MIN_VALUE..Int.MAX_VALUE) }.toInt()

fun JSONObject.bool(name: String): Boolean = get(name).let { require(it is Boolean); it }

/** Canonical padded standard base64 of [sizes] bytes. */
fun JSONObject.base64(name: String, sizes: IntRange = 1..Int.MAX_VALUE): ByteArray {
    val value = get(name)
    require(value is String)
    val bytes = Base64.getDecoder().decode(value)
    require(bytes.size in sizes && Base64.getEncoder().encodeToString(bytes) == value)
    return bytes
}

fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
