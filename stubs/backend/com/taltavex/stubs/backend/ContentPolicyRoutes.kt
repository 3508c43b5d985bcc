// Stand-in for the RAVEN backend (see BackendStandIn.kt): content capabilities and view-once grants.
package com.taltavex.stubs.backend

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_ONE_VIEW_LIFETIME_MILLIS = 7L * 24 * 60 * 60 * 1000
private val VIEW_ID = Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
private val POLICY = mapOf("Raven-Content-Policy" to "1")

/** A view-once grant: the first claim by a device of the recipient account wins it. */
class OneView(
    val id: String,
    val source: Device,
    val recipientAccountId: String,
    val expiresAt: Long,
    val secretHash: ByteArray,
) {
    var winner: Device? = null
    var nonce: String? = null
    var claimedAt = 0L

    fun json(state: String): JSONObject = JSONObject().put("protocolVersion", "RAVEN_ONE_VIEW_V1").put("viewId", id)
        .put("sourceAccountId", source.account.id).put("sourceDeviceId", source.id)
        .put("recipientAccountId", recipientAccountId).put("expiresAtEpochMillis", expiresAt).put("state", state)
}

fun contentPolicyRoutes(state: StandInState): List<Route> = listOf(
    Route("PUT", "/v1/content-capabilities", auth = true, family = POLICY) { call ->
        require(call.json().int("policyVersion") == 1)
        call.caller.contentCapable = true
        jsonReply(
            200,
            JSONObject().put("protocolVersion", "RAVEN_CONTENT_POLICY_V1").put("accountId", call.caller.account.id)
                .put("deviceId", call.caller.id).put("policyVersion", 1),
        )
    },
    Route("GET", "/v1/accounts/{}/content-capabilities", auth = true, family = POLICY) { call ->
        val account = state.account(call.params[0])
        val active = account.reachable
        jsonReply(
            200,
            JSONObject().put("protocolVersion", "RAVEN_CONTENT_POLICY_V1").put("accountId", account.id)
                .put("directoryRevision", account.revision.toString())
                .put("activeDeviceIds", JSONArray(active.map { it.id }))
                .put("capableDeviceIds", JSONArray(active.filter { it.contentCapable }.map { it.id })),
        )
    },
    Route("POST", "/v1/one-view", auth = true, family = POLICY) { call ->
        val body = call.json()
        val id = body.text("viewId", 36).also { require(VIEW_ID.matches(it)) }
        val secretHash = MessageDigest.getInstance("SHA-256").digest(body.base64("grantSecretBase64", 32..32))
        val recipient = state.account(body.text("recipientAccountId", 128)).id
        val expiresAt = body.long("expiresAtEpochMillis")
        val now = state.now()
        require(expiresAt > now && expiresAt - now <= MAX_ONE_VIEW_LIFETIME_MILLIS)
        val existing = state.oneViews[id]
        // Registering again is a retry only when every term is the same.
        if (existing != null && (existing.source !== call.caller || existing.recipientAccountId != recipient ||
                existing.expiresAt != expiresAt || !MessageDigest.isEqual(existing.secretHash, secretHash))
        ) {
            throw Refusal(409)
        }
        val view = existing ?: OneView(id, call.caller, recipient, expiresAt, secretHash).also { state.oneViews[id] = it }
        jsonReply(201, view.json("REGISTERED"))
    },
    Route("POST", "/v1/one-view/{}/claim", auth = true, family = POLICY) { call ->
        val view = state.oneViews[call.params[0]] ?: throw Refusal(404)
        val body = call.json()
        val secretHash = MessageDigest.getInstance("SHA-256").digest(body.base64("grantSecretBase64", 32..32))
        val nonce = base64(body.base64("claimNonceBase64", 32..32))
        if (call.caller.account.id != view.recipientAccountId || !MessageDigest.isEqual(view.secretHash, secretHash)) {
            throw Refusal(403)
        }
        if (body.text("sourceAccountId", 128) != view.source.account.id || body.int("sourceDeviceId") != view.source.id ||
            body.long("expiresAtEpochMillis") != view.expiresAt
        ) {
            throw Refusal(409)
        }
        if (state.now() >= view.expiresAt) throw Refusal(410)
        val winner = view.winner
        if (winner == null) {
            view.winner = call.caller
            view.nonce = nonce
            view.claimedAt = state.now()
        } else if (winner !== call.caller || view.nonce != nonce) {
            // Only the winner's own retry is answered again.
            throw Refusal(409)
        }
        jsonReply(
            200,
            view.json("CLAIMED").put("winnerDeviceId", call.caller.id).put("claimNonceBase64", nonce)
                .put("claimedAtEpochMillis", view.claimedAt),
        )
    },
)
