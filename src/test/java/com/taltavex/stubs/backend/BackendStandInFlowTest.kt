package com.taltavex.stubs.backend

import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** The backend stand-in over HTTPS at https://backend.example, as the app's client code calls it. */
class BackendStandInFlowTest {
    private class Answer(val status: Int, val body: String, val headers: Map<String?, List<String>>) {
        fun json() = JSONObject(body)
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.single()
    }

    private val run = UUID.randomUUID().toString().take(8)

    @Before
    fun backend() {
        BackendStandIn.startOnce()
    }

    @Test
    fun registeredAccountsExchangeAndAcknowledgeACiphertext() {
        val alice = register("alice_$run", "a".repeat(64)).json().getString("bearerToken")
        val bob = register("bob_$run", "b".repeat(64)).json().getString("bearerToken")
        val prekeys = JSONObject().put("registrationId", 7).put("signedPreKeyId", 1).put("kyberPreKeyId", 2)
            .put("oneTimePreKeys", JSONArray())
        listOf("signedPreKeyPublic", "signedPreKeySignature", "identityKey", "kyberPreKeyPublic", "kyberPreKeySignature")
            .forEach { prekeys.put("${it}Base64", "AQID") }
        listOf(alice, bob).forEach { assertEquals("""{"status":"ok"}""", call("PUT", "/v1/devices/me/prekeys", it, prekeys).body) }
        assertEquals("AQID", call("GET", "/v1/accounts/bob_$run/devices/1/prekey-bundle", alice).json().getString("identityKeyBase64"))

        val message = JSONObject().put("protocolVersion", "RAVEN_SIGNAL_PQXDH_V2").put("messageId", "m-$run")
            .put("senderAccountId", "alice_$run").put("senderDeviceId", 1).put("recipientAccountId", "bob_$run")
            .put("recipientDeviceId", 1).put("ciphertextKind", "PRE_KEY").put("ciphertextBase64", "c2VjcmV0")
            .put("createdAtEpochMillis", 1_000L)
        // a retry under the same Idempotency-Key is answered again, not queued twice
        repeat(2) { assertEquals("m-$run", call("POST", "/v1/messages", alice, message, "Idempotency-Key" to "q-$run").json().getString("messageId")) }

        val page = call("GET", "/v1/messages/pending?limit=16", bob, null, "Raven-Message-Paging" to "1")
        assertEquals("1", page.header("Raven-Message-Paging"))
        val messages = page.json().getJSONArray("messages")
        assertEquals(1, messages.length())
        val envelope = messages.getJSONObject(0)
        assertEquals(listOf("alice_$run", "c2VjcmV0"), listOf(envelope.getString("senderAccountId"), envelope.getString("ciphertextBase64")))

        val ack = call("POST", "/v1/messages/${envelope.getString("serverEnvelopeId")}/ack", bob, JSONObject().put("messageId", "m-$run"))
        assertEquals(setOf("serverEnvelopeId", "messageId", "acknowledgedAtEpochMillis"), ack.json().keys().asSequence().toSet())
        assertEquals(0, JSONArray(call("GET", "/v1/messages/pending?limit=16", bob).body).length())
    }

    @Test
    fun takenUsernameIsRefusedToAnotherAttempt() {
        assertEquals(200, register("carol_$run", "c".repeat(64)).status)
        val again = register("carol_$run", "d".repeat(64))
        assertEquals(409 to "USERNAME_TAKEN", again.status to again.json().getString("error"))
        assertEquals("1", again.header("Raven-Registration-Recovery"))
    }

    private fun register(username: String, proof: String) = call(
        "POST", "/v1/enrollments/recoverable", null,
        JSONObject().put("username", username).put("displayName", username).put("registrationProof", proof),
    )

    private fun call(method: String, path: String, token: String?, body: JSONObject? = null, vararg headers: Pair<String, String>): Answer {
        val connection = URL("https://backend.example$path").openConnection() as HttpsURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().encodeToByteArray()) }
        }
        val status = connection.responseCode
        val text = (if (status < 400) connection.inputStream else connection.errorStream).use { it.readBytes().decodeToString() }
        return Answer(status, text, connection.headerFields)
    }
}
