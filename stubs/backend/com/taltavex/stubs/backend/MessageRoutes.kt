// Stand-in for the RAVEN backend (see BackendStandIn.kt): ciphertext and call-signal queues, TURN credentials
// and chunked files.
package com.taltavex.stubs.backend

import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_SIGNAL_TTL_MILLIS = 120_000L
private const val TURN_LIFETIME_MILLIS = 10L * 60 * 1000
private const val MIN_CHUNK = 29
private const val MAX_CHUNK = 262_172
private val FILE_ID = Regex("[0-9a-f]{32}")

class StoredFile(val id: String, val owner: Device, val recipientAccountId: String, val size: Long, val chunkCount: Int) {
    val chunks = HashMap<Int, ByteArray>()
    var complete = false
}

/** A page of a queue: the envelopes, those too large ever to be sent, and where the next page starts. */
private class Page(val items: List<Envelope>, val tooLarge: List<Envelope>, val nextCursor: String?)

fun messageRoutes(state: StandInState): List<Route> {
    val turnUrls = System.getProperty("raven.backend.turnUrls", "turn:backend.example:3478?transport=udp")
        .split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
    val turnSecret = System.getProperty("raven.backend.turnSecret")?.encodeToByteArray() ?: state.bytes(32)
    return listOf(
        Route("POST", "/v1/messages", auth = true) { call ->
            idempotent(call, "messages") {
                val body = call.json()
                val recipient = recipient(state, call, body)
                require(body.text("ciphertextKind") in setOf("PRE_KEY", "SIGNAL"))
                body.base64("ciphertextBase64")
                val envelope = JSONObject().put("serverEnvelopeId", UUID.randomUUID().toString())
                for (name in listOf("protocolVersion", "messageId", "senderAccountId", "recipientAccountId", "ciphertextKind")) {
                    envelope.put(name, body.text(name, if (name == "messageId") 256 else 128))
                }
                envelope.put("senderDeviceId", call.caller.id).put("recipientDeviceId", recipient.id)
                    .put("ciphertextBase64", body.getString("ciphertextBase64"))
                    .put("createdAtEpochMillis", body.long("createdAtEpochMillis"))
                recipient.messages.add(envelope.getString("serverEnvelopeId"), envelope)
                jsonReply(
                    200,
                    JSONObject().put("messageId", envelope.getString("messageId")).put("recipientDeviceId", recipient.id)
                        .put("acceptedAtEpochMillis", state.now()),
                )
            }
        },
        Route("GET", "/v1/messages/pending", auth = true) { call ->
            val queue = call.caller.messages
            if (call.header("Raven-Message-Paging") != "1") {
                val limit = call.query["limit"]?.toInt() ?: 16
                require(limit in 1..500)
                return@Route jsonReply(200, JSONArray(page(queue, 0, limit, 4_000_000).items.map { it.json }))
            }
            val marker = mapOf("Raven-Message-Paging" to "1")
            val limit = call.query["limit"]?.toInt() ?: 16
            require(limit in 1..100)
            val after = call.query["cursor"]?.let { queue.seqOf(it) ?: throw Refusal(400, "INVALID_PENDING_MESSAGE_CURSOR", marker) } ?: 0
            val page = page(queue, after, limit, 3_000_000)
            // An envelope larger than a whole page can never be delivered: it is reported once and dropped.
            page.tooLarge.forEach { queue.items.remove(it.id) }
            val unavailable = page.tooLarge.map { JSONObject().put("serverEnvelopeId", it.id).put("code", "MESSAGE_ENVELOPE_TOO_LARGE") }
            jsonReply(
                200,
                JSONObject().put("messages", JSONArray(page.items.map { it.json })).put("unavailable", JSONArray(unavailable))
                    .put("nextCursor", page.nextCursor ?: JSONObject.NULL),
                marker,
            )
        },
        Route("POST", "/v1/messages/{}/ack", auth = true) { call ->
            val messageId = call.json().text("messageId")
            val answer = acknowledge(state, call.caller.messages, call.params[0]) { it.getString("messageId") == messageId }
            jsonReply(200, answer.put("messageId", messageId))
        },
        Route("POST", "/v1/calls/signals", auth = true) { call ->
            idempotent(call, "signals") {
                val body = call.json()
                require(body.text("protocolVersion") == "RAVEN_CALL_TRANSPORT_V1")
                val recipient = recipient(state, call, body)
                // Calls within one account are not carried.
                require(recipient.account !== call.caller.account)
                body.base64("ciphertextBase64", 1..128 * 1024)
                val now = state.now()
                val expiresAt = body.long("expiresAtEpochMillis")
                require(expiresAt > now && expiresAt - now <= MAX_SIGNAL_TTL_MILLIS)
                val id = UUID.randomUUID().toString()
                val signal = JSONObject().put("serverEnvelopeId", id).put("protocolVersion", "RAVEN_CALL_TRANSPORT_V1")
                    .put("senderAccountId", call.caller.account.id).put("senderDeviceId", call.caller.id)
                    .put("recipientAccountId", recipient.account.id).put("recipientDeviceId", recipient.id)
                    .put("ciphertextBase64", body.getString("ciphertextBase64"))
                    .put("expiresAtEpochMillis", expiresAt).put("acceptedAtEpochMillis", now)
                recipient.signals.add(id, signal, expiresAt)
                jsonReply(
                    200,
                    JSONObject().put("serverEnvelopeId", id).put("recipientDeviceId", recipient.id).put("acceptedAtEpochMillis", now),
                )
            }
        },
        Route("GET", "/v1/calls/signals/pending", auth = true) { call ->
            val queue = call.caller.signals
            val now = state.now()
            queue.items.values.removeIf { it.expiresAt <= now }
            val paged = call.header("Raven-Call-Paging") == "1"
            val limit = call.query["limit"]?.toInt() ?: 100
            require(limit in 1..(if (paged) 100 else 500))
            if (!paged) return@Route jsonReply(200, JSONArray(page(queue, 0, limit, 4_000_000).items.map { it.json }))
            val marker = mapOf("Raven-Call-Paging" to "1")
            val after = call.query["cursor"]?.let { queue.seqOf(it) ?: throw Refusal(400, headers = marker) } ?: 0
            val page = page(queue, after, limit, 3_000_000)
            jsonReply(
                200,
                JSONObject().put("signals", JSONArray(page.items.map { it.json })).put("nextCursor", page.nextCursor ?: JSONObject.NULL),
                marker,
            )
        },
        Route("POST", "/v1/calls/signals/{}/ack", auth = true) { call ->
            jsonReply(200, acknowledge(state, call.caller.signals, call.params[0]) { true })
        },
        Route("POST", "/v1/calls/turn-credentials", auth = true) { call ->
            val body = call.json()
            val callId = body.text("callId", 36).also { require(UUID.fromString(it).toString() == it) }
            if (body.text("localAccountId", 128) != call.caller.account.id || body.int("localDeviceId") != call.caller.id) {
                throw Refusal(403)
            }
            // TURN REST credentials (coturn use-auth-secret): user "<expiry seconds>:<account>", password
            // base64(HMAC-SHA1(secret, user)), whose ASCII text is sent base64-encoded once more.
            val issuedAt = state.now()
            val expiresAt = issuedAt + TURN_LIFETIME_MILLIS
            val username = "${expiresAt / 1000}:${call.caller.account.id}"
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }
            val password = base64(mac.doFinal(username.encodeToByteArray()))
            jsonReply(
                200,
                JSONObject().put("callId", callId).put("localAccountId", call.caller.account.id).put("localDeviceId", call.caller.id)
                    .put("urls", JSONArray(turnUrls)).put("username", username).put("passwordBase64", base64(password.encodeToByteArray()))
                    .put("issuedAtEpochMillis", issuedAt).put("expiresAtEpochMillis", expiresAt),
            )
        },
        Route("POST", "/v1/files", auth = true) { call ->
            val body = call.json()
            val id = body.text("fileId", 32).also { require(FILE_ID.matches(it)) }
            val recipient = state.account(body.text("recipientAccountId", 128)).id
            val size = body.long("ciphertextBytes")
            val chunkCount = body.int("chunkCount")
            require(chunkCount in 1..256 && size in chunkCount.toLong() * MIN_CHUNK..chunkCount.toLong() * MAX_CHUNK)
            val existing = state.files[id]
            // A retried reservation by its owner with the same terms is accepted again.
            if (existing != null && (existing.owner !== call.caller || existing.recipientAccountId != recipient ||
                    existing.size != size || existing.chunkCount != chunkCount)
            ) {
                throw Refusal(409)
            }
            state.files[id] = existing ?: StoredFile(id, call.caller, recipient, size, chunkCount)
            jsonReply(201, JSONObject().put("fileId", id))
        },
        Route("PUT", "/v1/files/{}/chunks/{}", auth = true) { call ->
            val file = ownFile(state, call)
            val index = call.params[1].toInt()
            require(index in 0 until file.chunkCount && call.body.size in MIN_CHUNK..MAX_CHUNK)
            if (file.complete) throw Refusal(409)
            file.chunks[index] = call.body
            Reply(204)
        },
        Route("POST", "/v1/files/{}/complete", auth = true) { call ->
            val file = ownFile(state, call)
            if (file.chunks.size != file.chunkCount || file.chunks.values.sumOf { it.size.toLong() } != file.size) throw Refusal(409)
            file.complete = true
            Reply(204)
        },
        Route("GET", "/v1/files/{}/chunks/{}", auth = true) { call ->
            val file = state.files[call.params[0]]?.takeIf { it.complete } ?: throw Refusal(404)
            if (call.caller.account.id != file.recipientAccountId && call.caller !== file.owner) throw Refusal(403)
            val chunk = file.chunks[call.params[1].toInt()] ?: throw Refusal(404)
            Reply(200, chunk, mapOf("Content-Type" to "application/octet-stream", "Cache-Control" to "no-store"))
        },
    )
}

/** The addressed device, after checking the sender fields name the caller. */
private fun recipient(state: StandInState, call: Call, body: JSONObject): Device {
    if (body.text("senderAccountId", 128) != call.caller.account.id || body.int("senderDeviceId") != call.caller.id) {
        throw Refusal(403)
    }
    val account = state.account(body.text("recipientAccountId", 128))
    return account.devices[body.int("recipientDeviceId")]?.takeIf { it.status != REVOKED } ?: throw Refusal(404)
}

/** Up to [limit] envelopes after sequence [after] within [budget] bytes; one over the budget alone is too large. */
private fun page(queue: EnvelopeQueue, after: Long, limit: Int, budget: Int): Page {
    val items = mutableListOf<Envelope>()
    val tooLarge = mutableListOf<Envelope>()
    var used = 0
    var last = after
    val pending = queue.items.values.filter { it.seq > after }
    for (envelope in pending) {
        if (items.size + tooLarge.size == limit) break
        val size = envelope.json.toString().encodeToByteArray().size + 1
        when {
            size > budget -> tooLarge += envelope
            used + size > budget -> break
            else -> { items += envelope; used += size }
        }
        last = envelope.seq
    }
    val more = pending.any { it.seq > last }
    return Page(items, tooLarge, if (more && last > after) queue.cursor(last) else null)
}

/** Removes the envelope and remembers it, so a repeated ack is answered the same way. */
private fun acknowledge(state: StandInState, queue: EnvelopeQueue, id: String, matches: (JSONObject) -> Boolean): JSONObject {
    queue.acknowledged[id]?.let { (envelope, answer) ->
        if (!matches(envelope)) throw Refusal(409)
        return JSONObject(answer.toString())
    }
    val envelope = queue.items[id] ?: throw Refusal(404)
    if (!matches(envelope.json)) throw Refusal(409)
    queue.items.remove(id)
    val answer = JSONObject().put("serverEnvelopeId", id).put("acknowledgedAtEpochMillis", state.now())
    queue.acknowledged[id] = envelope.json to answer
    return JSONObject(answer.toString())
}

private fun ownFile(state: StandInState, call: Call): StoredFile {
    val file = state.files[call.params[0]] ?: throw Refusal(404)
    if (file.owner !== call.caller) throw Refusal(403)
    return file
}
