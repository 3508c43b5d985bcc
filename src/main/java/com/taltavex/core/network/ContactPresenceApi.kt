/*
 * Publishes this account's online state to a chosen audience and looks up other accounts' presence
 * through the authenticated transport, passing the optional session on every request. Publish
 * succeeds only on HTTP 200. Query returns null on a transport failure or on a response that
 * breaks its strict shape checks.
 */
package com.taltavex.core.network

import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class ContactPresenceApi(
    private val transport: AuthenticatedBackendTransport,
    private val session: BackendSessionConfiguration? = null,
) {
    suspend fun publish(
        online: Boolean,
        audience: List<String>,
    ): Boolean {
        // Allows at most 500 distinct entries. A violation throws IllegalArgumentException to the
        // caller rather than returning false.
        require(audience.size <= 500 && audience.distinct().size == audience.size)
        val body = JSONObject().put("online", online).put("audience", JSONArray(audience)).toString().encodeToByteArray()
        return when (val result = transport.execute(BackendHttpMethod.PUT, "/v1/presence", body, session = session)) {
            is NetworkResult.Failure -> false
            is NetworkResult.Success -> result.value.statusCode == 200
        }
    }

    suspend fun query(accounts: List<String>): List<ContactPresence>? {
        // Checked outside the try below, so 101 accounts or a duplicate throws to the caller
        // instead of yielding null.
        require(accounts.size <= 100 && accounts.distinct().size == accounts.size)
        val body = JSONObject().put("accounts", JSONArray(accounts)).toString().encodeToByteArray()
        return when (val result = transport.execute(BackendHttpMethod.POST, "/v1/presence/query", body, session = session)) {
            is NetworkResult.Failure -> null
            is NetworkResult.Success ->
                try {
                    val response = result.value
                    // Bodies over 65,536 bytes (64 * 1024) are rejected before parsing.
                    require(response.statusCode == 200 && response.body.size <= 64 * 1024)
                    val root = JSONObject(StrictAccountDeviceJson.decodeAndValidate(response.body))
                    // The root must hold exactly the key people, so any extra key fails the
                    // response.
                    require(root.keys().asSequence().toSet() == setOf("people"))
                    val people = root.getJSONArray("people")
                    require(people.length() <= accounts.size)
                    val presences = (0 until people.length()).map { index ->
                        val person = people.getJSONObject(index)
                        require(person.keys().asSequence().toSet() == setOf("accountId", "lastSeenEpochMillis", "onlineForMillis"))
                        require(person.get("accountId") is String)
                        val account = person.getString("accountId")
                        require(account in accounts)
                        // org.json yields Integer or Long for whole numbers, so a value such as
                        // 1.5 or a numeric string fails here before getLong could coerce it.
                        require(person.get("lastSeenEpochMillis") is Long || person.get("lastSeenEpochMillis") is Int)
                        require(person.get("onlineForMillis") is Long || person.get("onlineForMillis") is Int)
                        val lastSeen = person.getLong("lastSeenEpochMillis")
                        val onlineForMillis = person.getLong("onlineForMillis")
                        // Accepts only a positive lastSeen and an onlineForMillis from 0 to 45,000
                        // inclusive.
                        require(lastSeen > 0L && onlineForMillis in 0L..45_000L)
                        ContactPresence(account, lastSeen, onlineForMillis)
                    }
                    require(presences.map { it.accountId }.distinct().size == presences.size)
                    presences
                } catch (error: CancellationException) {
                    // Rethrows cancellation so that the generic catch below cannot turn it into
                    // null.
                    throw error
                } catch (e: Exception) {
                    // Any failed check or JSON error discards the whole list, never returning part
                    // of it.
                    null
                }
        }
    }
}
