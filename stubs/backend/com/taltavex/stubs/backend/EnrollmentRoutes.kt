// Stand-in for the RAVEN backend (see BackendStandIn.kt): hardware-key enrollment and device links. Challenges come
// from core/network's DeviceEnrollmentChallengeIssuer; proofs are checked by its DeviceEnrollmentServerVerifier
// through an EnrollmentProofCheck (VerifiedProofCheck.kt).
package com.taltavex.stubs.backend

import com.taltavex.core.identity.DeviceEnrollmentChallenge
import com.taltavex.core.identity.HardwareSecurityLevel
import com.taltavex.core.network.AndroidDeviceClientMetadata
import com.taltavex.core.network.DeviceEnrollmentChallengeIssuer
import com.taltavex.core.network.DeviceEnrollmentCompleteRequest
import com.taltavex.core.network.DeviceEnrollmentCompleteResponse
import com.taltavex.core.network.DeviceEnrollmentStatus
import com.taltavex.core.network.DeviceEnrollmentTrust
import com.taltavex.core.network.EnrollmentIdempotencyRecord
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

private const val LINK_LIFETIME_MILLIS = 120_000L

/** A new link's lifetime: 120 s, or less where the system property raven.backend.deviceLinkLifetimeMillis says so. */
private fun linkLifetimeMillis() =
    System.getProperty("raven.backend.deviceLinkLifetimeMillis")?.toLong()?.coerceIn(1, LINK_LIFETIME_MILLIS) ?: LINK_LIFETIME_MILLIS
/** A new enrollment challenge's lifetime: 120 s, or down to 30 s where the system property raven.backend.enrollmentChallengeTtlMillis says so. */
private fun challengeTtlMillis() =
    System.getProperty("raven.backend.enrollmentChallengeTtlMillis")?.toLong()?.coerceIn(30_000, 120_000) ?: 120_000L
private const val LINK_SESSION_MILLIS = 90L * 24 * 60 * 60 * 1000
private const val OPEN_LINKS_PER_ACCOUNT = 3
private val LINK = mapOf("Raven-Device-Link" to "1")
private val PROVED = setOf("PROVED", "APPROVED", "COMMITTED")

/** Issued enrollment challenges, keyed by id, each bound to the scope (a device, or a link) it was issued to. */
class EnrollmentChallenges {
    val active = HashMap<String, Pair<String, DeviceEnrollmentChallenge>>()
    val consumed = HashSet<String>()
    /** "scope:Idempotency-Key" to the committed enrollment. */
    val results = HashMap<String, EnrollmentIdempotencyRecord>()
    /** "scope:requestId" to the challenge id issued for it. */
    val requests = HashMap<String, String>()
}

/** Checks an enrollment proof against a challenge issued to [scope]; an accepted enrollment is for [deviceId]. */
fun interface EnrollmentProofCheck {
    fun check(request: DeviceEnrollmentCompleteRequest, scope: String, deviceId: Int): ProofOutcome
}

sealed interface ProofOutcome {
    class Accepted(val response: DeviceEnrollmentCompleteResponse) : ProofOutcome

    enum class Refused : ProofOutcome { UNKNOWN_CHALLENGE, EXPIRED, REPLAYED, MALFORMED, REJECTED }
}

class DeviceLink(
    val id: String,
    val source: Device,
    val targetDeviceId: Int,
    val expiresAt: Long,
    val revision: String,
    val requestId: String,
    val secretHash: ByteArray,
) {
    var state = "CREATED"
    var nonce: ByteArray? = null
    var fingerprint: String? = null
    var trust: DeviceEnrollmentTrust? = null
    var enrolledAt = 0L
    var completion: JSONObject? = null

    fun scope(): JSONObject = JSONObject().put("protocolVersion", "RAVEN_DEVICE_LINK_V1").put("linkId", id)
        .put("accountId", source.account.id).put("sourceDeviceId", source.id).put("targetDeviceId", targetDeviceId)
        .put("expiresAtEpochMillis", expiresAt).put("directoryRevision", revision)

    fun status(): JSONObject = scope().put("state", state).also {
        if (state in PROVED) it.put("targetPublicKeySha256", fingerprint).put("trust", trustJson(trust!!))
    }
}

fun enrollmentRoutes(state: StandInState, proofs: EnrollmentProofCheck): List<Route> = listOf(
    Route("POST", "/v1/devices/enrollment/challenge", auth = true) { call ->
        val body = call.json()
        val requestId = body.text("requestId", 128).also { require(REQUEST_ID.matches(it)) }
        body.getJSONObject("metadata")
        val scope = call.caller.key
        val store = state.challenges
        // A retried request gets its challenge again while that is still open.
        val challenge = store.requests["$scope:$requestId"]?.let { store.active[it]?.second }
            ?.takeIf { it.expiresAtEpochMillis > state.now() }
            ?: DeviceEnrollmentChallengeIssuer(ttlMillis = challengeTtlMillis()).issue().also {
                store.active[it.id.value] = scope to it
                store.requests["$scope:$requestId"] = it.id.value
            }
        jsonReply(
            200,
            JSONObject().put("challengeId", challenge.id.value).put("nonceBase64", base64(challenge.nonce))
                .put("expiresAtEpochMillis", challenge.expiresAtEpochMillis),
        )
    },
    Route("POST", "/v1/devices/enrollment/complete", auth = true) { call ->
        val request = proofRequest(call.json())
        require(call.header("Idempotency-Key") == request.idempotencyKey)
        val outcome = proofs.check(request, call.caller.key, call.caller.id)
        val response = when (outcome) {
            is ProofOutcome.Accepted -> outcome.response
            ProofOutcome.Refused.UNKNOWN_CHALLENGE -> throw Refusal(404)
            ProofOutcome.Refused.EXPIRED -> throw Refusal(410)
            ProofOutcome.Refused.REPLAYED -> throw Refusal(409)
            ProofOutcome.Refused.MALFORMED -> throw Refusal(400)
            ProofOutcome.Refused.REJECTED -> throw Refusal(403)
        }
        call.caller.status = if (response.status == DeviceEnrollmentStatus.ACTIVE) ACTIVE else HIGH_RISK
        jsonReply(
            200,
            JSONObject().put("deviceId", call.caller.id.toString()).put("status", response.status.name)
                .put("trust", trustJson(response.trust)).put("enrolledAtEpochMillis", response.enrolledAtEpochMillis),
        )
    },
    Route("POST", "/v1/device-links", auth = true, family = LINK, badRequest = "INVALID_DEVICE_LINK") { call ->
        val body = call.json()
        val requestId = body.text("requestId", 128).also { require(REQUEST_ID.matches(it)) }
        val revision = body.text("directoryRevision", 19)
        val secretHash = MessageDigest.getInstance("SHA-256").digest(body.base64("grantSecretBase64", 32..32))
        val account = call.caller.account
        val now = state.now()
        val retried = state.links.values.firstOrNull { it.source === call.caller && it.requestId == requestId }
        val link = if (retried != null) {
            if (retried.revision != revision || !MessageDigest.isEqual(retried.secretHash, secretHash)) {
                throw Refusal(409, "DEVICE_LINK_CONFLICT")
            }
            if (now >= retried.expiresAt) throw Refusal(410, "DEVICE_LINK_EXPIRED")
            retried
        } else {
            if (revision != account.revision.toString()) throw Refusal(409, "DEVICE_LINK_CONFLICT")
            val open = state.links.values.count {
                it.source.account === account && now < it.expiresAt && it.state != "ABORTED" && it.state != "COMMITTED"
            }
            if (open >= OPEN_LINKS_PER_ACCOUNT) throw Refusal(429, "DEVICE_LINK_LIMIT")
            val id = "dlnk_" + state.bytes(32).joinToString("") { "%02x".format(it) }
            DeviceLink(id, call.caller, account.nextDeviceId++, now + linkLifetimeMillis(), revision, requestId, secretHash)
                .also { state.links[id] = it }
        }
        jsonReply(201, link.scope())
    },
    Route("GET", "/v1/device-links/{}", auth = true, family = LINK, badRequest = "INVALID_DEVICE_LINK") { call ->
        val link = sourceLink(state, call)
        if (state.now() >= link.expiresAt) throw Refusal(410, "DEVICE_LINK_EXPIRED")
        jsonReply(200, link.status())
    },
    Route("DELETE", "/v1/device-links/{}", auth = true, family = LINK, badRequest = "INVALID_DEVICE_LINK") { call ->
        val link = sourceLink(state, call)
        if (link.state == "COMMITTED") throw Refusal(409, "DEVICE_LINK_CONFLICT")
        link.state = "ABORTED"
        jsonReply(200, link.status())
    },
    Route("POST", "/v1/device-links/{}/approve", auth = true, family = LINK, badRequest = "INVALID_DEVICE_LINK") { call ->
        val link = sourceLink(state, call)
        val body = call.json()
        body.text("requestId", 128).also { require(REQUEST_ID.matches(it)) }
        val fingerprint = body.text("targetPublicKeySha256", 64).also { require(Regex("[a-f0-9]{64}").matches(it)) }
        if (state.now() >= link.expiresAt) throw Refusal(410, "DEVICE_LINK_EXPIRED")
        // Approval binds the proved key and a directory that has not changed since the link was made.
        if (link.state !in PROVED || link.fingerprint != fingerprint || body.text("directoryRevision", 19) != link.revision) {
            throw Refusal(409, "DEVICE_LINK_CONFLICT")
        }
        if (link.state == "PROVED") {
            if (link.source.account.revision.toString() != link.revision) throw Refusal(409, "DEVICE_LINK_CONFLICT")
            link.state = "APPROVED"
        }
        jsonReply(200, link.status())
    },
    Route("POST", "/v1/device-links/{}/challenge", auth = false, family = LINK, badRequest = "INVALID_DEVICE_LINK") { call ->
        val link = targetLink(state, call, call.json())
        if (link.state == "COMMITTED") throw Refusal(409, "DEVICE_LINK_CONFLICT")
        val nonce = link.nonce ?: DeviceEnrollmentChallengeIssuer(challengeIdFactory = { link.id }).issue()
            .copy(expiresAtEpochMillis = link.expiresAt)
            .also { state.challenges.active[link.id] = "link:${link.id}" to it }
            .nonce.also { link.nonce = it }
        jsonReply(200, link.scope().put("challengeId", link.id).put("nonceBase64", base64(nonce)))
    },
    Route("POST", "/v1/device-links/{}/proof", auth = false, family = LINK, badRequest = "INVALID_DEVICE_LINK") { call ->
        jsonReply(200, proved(state, proofs, call).status())
    },
    Route("POST", "/v1/device-links/{}/complete", auth = false, family = LINK, badRequest = "INVALID_DEVICE_LINK") { call ->
        val link = proved(state, proofs, call)
        when (link.state) {
            "PROVED" -> throw Refusal(409, "DEVICE_LINK_APPROVAL_REQUIRED")
            "APPROVED" -> {
                val token = state.addDevice(link.source.account, link.targetDeviceId, link.enrolledAt + LINK_SESSION_MILLIS)
                link.state = "COMMITTED"
                link.completion = link.scope().apply { remove("directoryRevision") }.put("bearerToken", token)
                    .put("expiresAtEpochMillis", link.enrolledAt + LINK_SESSION_MILLIS)
                    .put(
                        "enrollment",
                        JSONObject().put("deviceId", link.targetDeviceId.toString()).put("status", ACTIVE)
                            .put("trust", trustJson(link.trust!!)).put("enrolledAtEpochMillis", link.enrolledAt),
                    )
            }
        }
        jsonReply(200, link.completion!!)
    },
)

/** The link's target proves its key over the link's challenge; a repeated proof (polling for approval) is answered again. */
private fun proved(state: StandInState, proofs: EnrollmentProofCheck, call: Call): DeviceLink {
    val body = call.json()
    val link = targetLink(state, call, body)
    val proof = proofRequest(body.getJSONObject("proof"))
    require(proof.challengeId == link.id)
    val fingerprint = sha256Hex(proof.publicKeySpki)
    if (link.nonce == null || (link.fingerprint != null && link.fingerprint != fingerprint)) {
        throw Refusal(409, "DEVICE_LINK_CONFLICT")
    }
    val outcome = proofs.check(proof, "link:${link.id}", link.targetDeviceId)
    val response = when (outcome) {
        is ProofOutcome.Accepted -> outcome.response
        ProofOutcome.Refused.UNKNOWN_CHALLENGE, ProofOutcome.Refused.REPLAYED -> throw Refusal(409, "DEVICE_LINK_CONFLICT")
        ProofOutcome.Refused.EXPIRED -> throw Refusal(410, "DEVICE_LINK_EXPIRED")
        ProofOutcome.Refused.MALFORMED -> throw Refusal(400, "INVALID_DEVICE_LINK")
        ProofOutcome.Refused.REJECTED -> throw Refusal(403, "DEVICE_LINK_ATTESTATION_REJECTED")
    }
    // A linked device must hold a hardware key with verified boot and a verified app identity.
    if (response.status != DeviceEnrollmentStatus.ACTIVE) throw Refusal(403, "DEVICE_LINK_ATTESTATION_REJECTED")
    if (link.state == "CREATED") {
        link.state = "PROVED"
        link.fingerprint = fingerprint
        link.trust = response.trust
        link.enrolledAt = response.enrolledAtEpochMillis
    }
    return link
}

/** The link a target addresses, opened by the grant secret alone. */
private fun targetLink(state: StandInState, call: Call, body: JSONObject): DeviceLink {
    val secretHash = MessageDigest.getInstance("SHA-256").digest(body.base64("grantSecretBase64", 32..32))
    val link = state.links[call.params[0]]?.takeIf { MessageDigest.isEqual(it.secretHash, secretHash) }
        ?: throw Refusal(401, "DEVICE_LINK_AUTH_REQUIRED")
    if (link.state == "ABORTED") throw Refusal(409, "DEVICE_LINK_CONFLICT")
    if (link.state != "COMMITTED" && state.now() >= link.expiresAt) throw Refusal(410, "DEVICE_LINK_EXPIRED")
    return link
}

private fun sourceLink(state: StandInState, call: Call): DeviceLink =
    state.links[call.params[0]]?.takeIf { it.source === call.caller } ?: throw Refusal(404)

private fun proofRequest(json: JSONObject): DeviceEnrollmentCompleteRequest {
    val metadata = json.getJSONObject("metadata")
    val chain = json.getJSONArray("attestationCertificateChainDerBase64")
    require(chain.length() in 1..8)
    return DeviceEnrollmentCompleteRequest(
        protocolVersion = json.text("protocolVersion", 64),
        idempotencyKey = json.text("idempotencyKey", 128).also { require(REQUEST_ID.matches(it)) },
        challengeId = json.text("challengeId", 128).also { require(REQUEST_ID.matches(it)) },
        publicKeySpki = json.base64("publicKeySpkiBase64", 64..1024),
        challengeSignature = json.base64("challengeSignatureBase64", 48..256),
        attestationCertificateChainDer = (0 until chain.length()).map { index ->
            val text = chain.getString(index)
            Base64.getDecoder().decode(text).also { require(it.size in 128..16 * 1024 && base64(it) == text) }
        },
        metadata = AndroidDeviceClientMetadata(
            appVersionName = metadata.text("appVersionName", 64),
            appVersionCode = metadata.long("appVersionCode"),
            osApiLevel = metadata.int("osApiLevel"),
            manufacturer = metadata.text("manufacturer", 128),
            model = metadata.text("model", 128),
        ),
        clientReportedSecurityLevel = HardwareSecurityLevel.valueOf(json.text("clientReportedSecurityLevel", 32)),
    )
}

private fun trustJson(trust: DeviceEnrollmentTrust): JSONObject = JSONObject()
    .put("securityLevel", trust.securityLevel.name)
    .put("verifiedBoot", trust.verifiedBoot)
    .put("appIdentityVerified", trust.appIdentityVerified)
    .put("source", trust.source.name)
