// Stand-in for the RAVEN backend (see BackendStandIn.kt): registration, prekeys, directories, own devices,
// presence, nearby discovery, push endpoint records and billing.
package com.taltavex.stubs.backend

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

private const val RECOVERY_WINDOW_MILLIS = 24L * 60 * 60 * 1000
private const val PRESENCE_ONLINE_MILLIS = 45_000L
private const val NEARBY_TTL_SECONDS = 300
private const val NEARBY_RADIUS_METRES = 1_000.0
private const val PUSH_LIFETIME_MILLIS = 30L * 24 * 60 * 60 * 1000

fun accountRoutes(state: StandInState): List<Route> = listOf(
    Route(
        "POST", "/v1/enrollments/recoverable", auth = false,
        family = mapOf("Raven-Registration-Recovery" to "1"), badRequest = "INVALID_REGISTRATION",
    ) { call -> register(state, call.json(), recoverable = true) },
    Route("POST", "/v1/enrollments", auth = false, badRequest = "INVALID_REGISTRATION") { call ->
        register(state, call.json(), recoverable = false)
    },
    Route("PUT", "/v1/devices/me/prekeys", auth = true) { call ->
        val body = call.json()
        // One-time prekeys are not served: the app always publishes none.
        require(body.getJSONArray("oneTimePreKeys").length() == 0)
        val bundle = JSONObject()
            .put("registrationId", body.int("registrationId").also { require(it in 1..16380) })
            .put("signedPreKeyId", body.int("signedPreKeyId").also { require(it >= 0) })
            .put("kyberPreKeyId", body.int("kyberPreKeyId").also { require(it >= 0) })
        for (name in listOf("signedPreKeyPublic", "signedPreKeySignature", "identityKey", "kyberPreKeyPublic", "kyberPreKeySignature")) {
            bundle.put("${name}Base64", base64(body.base64("${name}Base64", 1..4096)))
        }
        call.caller.bundle = bundle
        jsonReply(200, JSONObject().put("status", "ok"))
    },
    Route("GET", "/v1/accounts/search", auth = true) { call ->
        val query = call.query["q"].orEmpty().removePrefix("@").lowercase()
        val limit = call.query["limit"]?.toInt() ?: 20
        require(query.length in 2..64 && limit in 1..50)
        val people = state.accounts.values
            .filter { it.reachable.isNotEmpty() && (it.id.startsWith(query) || it.displayName.lowercase().contains(query)) }
            .sortedBy { it.id }
            .take(limit)
        jsonReply(200, JSONObject().put("people", JSONArray(people.map(::person))))
    },
    Route("GET", "/v1/accounts/{}/devices", auth = true) { call ->
        val account = state.account(call.params[0])
        val devices = account.devices.values.filter { it.bundle != null }.map {
            JSONObject().put("accountId", account.id).put("deviceId", it.id).put("status", it.status)
        }
        jsonReply(
            200,
            JSONObject().put("accountId", account.id).put("directoryRevision", account.revision.toString())
                .put("devices", JSONArray(devices)),
        )
    },
    Route("GET", "/v1/accounts/{}/devices/{}/prekey-bundle", auth = true) { call ->
        val account = state.account(call.params[0])
        val device = account.devices[call.params[1].toInt()]?.takeIf { it.status != REVOKED } ?: throw Refusal(404)
        val bundle = device.bundle ?: throw Refusal(404)
        jsonReply(200, JSONObject(bundle.toString()).put("accountId", account.id).put("deviceId", device.id))
    },
    Route("POST", "/v1/nearby/discover", auth = true) { call ->
        val body = call.json()
        val latitude = body.getDouble("latitude").also { require(it in -90.0..90.0) }
        val longitude = body.getDouble("longitude").also { require(it in -180.0..180.0) }
        val mine = Nearby(latitude, longitude, body.text("sessionId", 128).also { require(it.length >= 16) }, state.now())
        val own = call.caller.account
        own.nearby = mine
        val people = state.accounts.values.filter { other ->
            val seen = other.nearby
            other !== own && seen != null && other.reachable.isNotEmpty() &&
                mine.at - seen.at < NEARBY_TTL_SECONDS * 1000L && metres(mine, seen) <= NEARBY_RADIUS_METRES
        }.sortedBy { it.id }
        jsonReply(200, JSONObject().put("people", JSONArray(people.map(::person))).put("expiresInSeconds", NEARBY_TTL_SECONDS))
    },
    Route("GET", "/v1/devices", auth = true) { call ->
        val account = call.caller.account
        val devices = account.devices.values.map { JSONObject().put("deviceId", it.id).put("status", it.status) }
        jsonReply(
            200,
            JSONObject().put("accountId", account.id).put("currentDeviceId", call.caller.id)
                .put("directoryRevision", account.revision.toString()).put("devices", JSONArray(devices)),
        )
    },
    Route("POST", "/v1/devices/{}/revoke", auth = true) { call ->
        val account = call.caller.account
        val target = account.devices[call.params[0].toInt()] ?: throw Refusal(404)
        require(target !== call.caller)
        if (target.status == REVOKED || call.json().text("directoryRevision") != account.revision.toString()) {
            throw Refusal(409)
        }
        state.revoke(target)
        jsonReply(
            200,
            JSONObject().put("accountId", account.id).put("deviceId", target.id)
                .put("directoryRevision", account.revision.toString()).put("status", REVOKED),
        )
    },
    Route("PUT", "/v1/presence", auth = true) { call ->
        val body = call.json()
        val audience = body.getJSONArray("audience").let { list -> (0 until list.length()).map { list.getString(it) } }
        require(audience.size <= 500 && audience.toSet().size == audience.size)
        call.caller.account.presence = Presence(body.bool("online"), audience.toSet(), state.now())
        jsonReply(200, JSONObject().put("status", "ok"))
    },
    Route("POST", "/v1/presence/query", auth = true) { call ->
        val asked = call.json().getJSONArray("accounts").let { list -> (0 until list.length()).map { list.getString(it) } }
        require(asked.size <= 100 && asked.toSet().size == asked.size)
        val now = state.now()
        // A publisher's presence is shown only to the accounts it named as its audience.
        val people = asked.mapNotNull { id ->
            val presence = state.accounts[id]?.presence?.takeIf { call.caller.account.id in it.audience } ?: return@mapNotNull null
            val onlineFor = if (presence.online) (PRESENCE_ONLINE_MILLIS - (now - presence.at)).coerceIn(0, PRESENCE_ONLINE_MILLIS) else 0
            JSONObject().put("accountId", id).put("lastSeenEpochMillis", presence.at).put("onlineForMillis", onlineFor)
        }
        jsonReply(200, JSONObject().put("people", JSONArray(people)))
    },
    Route("PUT", "/v1/devices/me/push", auth = true) { call ->
        val body = call.json()
        require(body.text("provider") == "FCM")
        val token = body.text("token", 4096)
        val revision = body.long("revision").also { require(it > 0) }
        val device = call.caller
        // Registrations only move forward; the same revision again is a retry.
        if (revision < device.pushRevision || (revision == device.pushRevision && token != device.pushToken)) {
            throw Refusal(409)
        }
        device.pushToken = token
        device.pushRevision = revision
        jsonReply(
            200,
            JSONObject().put("status", "registered").put("expiresAtEpochMillis", state.now() + PUSH_LIFETIME_MILLIS)
                .put("revision", revision),
        )
    },
    Route("DELETE", "/v1/devices/me/push", auth = true) { call ->
        val body = call.json()
        require(body.text("provider") == "FCM")
        if (body.text("token", 4096) == call.caller.pushToken) call.caller.pushToken = null
        Reply(204)
    },
    // No Play billing is reachable from here, so no account ever holds a subscription.
    Route("GET", "/v1/billing/config", auth = true) {
        jsonReply(200, JSONObject().put("available", false).put("enforcementEnabled", false))
    },
    Route("GET", "/v1/billing/status", auth = true) { jsonReply(200, noSubscription()) },
    Route("POST", "/v1/billing/play/verify", auth = true) { call ->
        call.json().text("purchaseToken", 4096)
        jsonReply(200, noSubscription())
    },
)

private fun register(state: StandInState, body: JSONObject, recoverable: Boolean): Reply {
    val username = body.text("username", 64)
    val displayName = body.getString("displayName")
    require(ACCOUNT_ID.matches(username) && displayName == displayName.trim() && displayName.encodeToByteArray().size in 1..128)
    val proofHash = if (recoverable) {
        sha256Hex(body.text("registrationProof", 64).also { require(Regex("[0-9a-f]{64}").matches(it)) }.encodeToByteArray())
    } else {
        null
    }
    val existing = state.accounts[username]
    val token = if (existing == null) {
        if (proofHash != null && state.accounts.values.any { it.proofHash == proofHash }) {
            throw Refusal(409, "REGISTRATION_ATTEMPT_CONFLICT")
        }
        val account = state.addAccount(username, displayName, proofHash)
        state.addDevice(account).also { if (recoverable) account.registrationToken = it }
    } else {
        // Only the attempt that made the account may repeat it, within a day and while its device stands.
        if (proofHash == null || existing.proofHash != proofHash) throw Refusal(409, "USERNAME_TAKEN")
        if (existing.displayName != displayName) throw Refusal(409, "REGISTRATION_ATTEMPT_CONFLICT")
        if (state.now() - existing.createdAt > RECOVERY_WINDOW_MILLIS || existing.devices[1]?.status == REVOKED) {
            throw Refusal(410, "REGISTRATION_ATTEMPT_UNAVAILABLE")
        }
        checkNotNull(existing.registrationToken)
    }
    val answer = JSONObject().put("accountId", username).put("bearerToken", token).put("deviceId", 1)
    if (recoverable) answer.put("registrationRecovery", 1)
    return jsonReply(200, answer)
}

private fun person(account: Account) = JSONObject()
    .put("accountId", account.id)
    .put("displayName", account.displayName)
    .put("activeDeviceCount", account.reachable.size)

private fun noSubscription() =
    JSONObject().put("active", false).put("state", "NONE").put("autoRenew", false).put("testPurchase", false)

// Great-circle distance on a 6,371 km sphere.
private fun metres(a: Nearby, b: Nearby): Double {
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLon = Math.toRadians(b.longitude - a.longitude)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)
    return 2 * 6_371_000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}
