/*
 * Runs the target-device side of a device link. A scanned payload becomes a stored pending link,
 * which is then moved forward in steps: fetch a challenge, create a device-binding key and proof,
 * submit the proof and read the approval state, then complete and install the session. Every
 * public entry point holds one mutex and runs inside protect, so calls never overlap and
 * unexpected exceptions come back as a local-state OutcomeUnknown. Each step saves its new state
 * before the next network or key operation, so a later call continues from the last saved step,
 * and network failure or expiry leaves the pending link in place.
 */
package com.taltavex.core.network

import com.taltavex.core.identity.DeviceEnrollmentProofFactory
import com.taltavex.core.identity.DeviceEnrollmentProofResult
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * nowEpochMillis is injectable so expiry checks can run against a fixed clock.
 */
class DeviceLinkTargetCoordinator(
  private val endpoint: BackendEndpoint,
  private val api: DeviceLinkTargetApi,
  private val proofFactory: DeviceEnrollmentProofFactory,
  private val store: PendingDeviceLinkStore,
  private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) {
  /**
   * Shared by scan, resume, complete and pending, so only one of them reads or writes the stored
   * pending link at a time.
   */
  private val mutex = Mutex()

  /**
   * Starts a link from a scanned payload or, if that same payload is already pending, resumes it,
   * stopping at Approved without completing.
   */
  suspend fun scan(payload: String, metadata: AndroidDeviceClientMetadata): DeviceLinkTargetResult =
    mutex.withLock {
      protect {
      // Refuses to act when the api is aimed at a different base URL than this coordinator's
      // endpoint.
      if (!configured()) return@protect DeviceLinkTargetResult.Failure("DEVICE_LINK_ENDPOINT_MISMATCH")
      val transcript = try {
        DeviceLinkTranscript.parse(payload, endpoint)
      } catch (e: Exception) {
        // Any parse exception is reported as an invalid transcript rather than reaching protect.
        return@protect DeviceLinkTargetResult.Failure("DEVICE_LINK_INVALID_TRANSCRIPT")
      }
      // A stored link takes priority: the same payload resumes it, a different one is refused, so
      // a second scan never replaces existing state.
      store.load()?.let {
        if (it.transcript.payload() != transcript.payload()) return@protect DeviceLinkTargetResult.Failure("DEVICE_LINK_ALREADY_PENDING")
        return@protect resumeInternal(it, complete = false)
      }
      // The transcript must still be valid and expire no more than two minutes from now.
      val expiresAt = transcript.scope.expiresAtEpochMillis
      // For example, expiresAt of now + 30 000 ms passes if GRANT_LIFETIME is at least that, while
      // expiresAt equal to now fails the first clause.
      if (!(nowEpochMillis() < expiresAt && expiresAt - nowEpochMillis() <= DeviceLinkWire.GRANT_LIFETIME)) return@protect DeviceLinkTargetResult.Failure("DEVICE_LINK_EXPIRED")
      // With no pending link stored, any existing binding key is not recorded as owned here, so
      // the scan is refused instead of creating another key.
      if (proofFactory.currentDeviceBindingKeyFingerprint() != null) {
        return@protect DeviceLinkTargetResult.Failure("DEVICE_LINK_ORPHAN_KEY")
      }
      val created = PendingDeviceLink(transcript, metadata, UUID.randomUUID().toString())
      // A null previous state marks this as the first save for the link.
      store.save(null, created)
      resumeInternal(created, complete = false)
      }
    }

  /**
   * Moves a stored link as far as approval, without completing it.
   */
  suspend fun resume(): DeviceLinkTargetResult = mutex.withLock {
    protect {
    if (!configured()) return@protect DeviceLinkTargetResult.Failure("DEVICE_LINK_ENDPOINT_MISMATCH")
    val pending = store.load() ?: return@protect DeviceLinkTargetResult.NoPending
    resumeInternal(pending, complete = false)
    }
  }

  /**
   * Same path as resume, but an approved link is also completed and installed.
   */
  suspend fun complete(): DeviceLinkTargetResult = mutex.withLock {
    protect {
    if (!configured()) return@protect DeviceLinkTargetResult.Failure("DEVICE_LINK_ENDPOINT_MISMATCH")
    val pending = store.load() ?: return@protect DeviceLinkTargetResult.NoPending
    resumeInternal(pending, complete = true)
    }
  }

  /**
   * Answers from stored state only, with no network call, so a link the server already approved
   * still shows as AwaitingApproval here.
   */
  suspend fun pending(): DeviceLinkTargetResult = mutex.withLock {
    protect {
      if (!configured()) return@protect DeviceLinkTargetResult.Failure("DEVICE_LINK_ENDPOINT_MISMATCH")
      val pending = store.load() ?: return@protect DeviceLinkTargetResult.NoPending
      val publicKeySha256 = pending.publicKeySha256
      when {
        expired(pending) -> DeviceLinkTargetResult.OutcomeUnknown("DEVICE_LINK_EXPIRED", pending.transcript.scope)
        publicKeySha256 == null -> DeviceLinkTargetResult.OutcomeUnknown("DEVICE_LINK_PROOF_PENDING", pending.transcript.scope)
        else -> awaiting(pending, publicKeySha256)
      }
    }
  }

  /**
   * Each phase is skipped when its result is already stored; failed checks throw
   * IllegalStateException, which protect turns into DEVICE_LINK_LOCAL_STATE.
   */
  private suspend fun resumeInternal(initial: PendingDeviceLink, complete: Boolean): DeviceLinkTargetResult {
    check(configured())
    var current = initial
    val scope = current.transcript.scope
    if (expired(current)) return DeviceLinkTargetResult.OutcomeUnknown("DEVICE_LINK_EXPIRED", scope)
    if (current.challenge == null) {
      check(configured())
      val challenge = when (val result = api.challenge(scope, current.transcript.secret)) {
        is NetworkResult.Success -> result.value
        is NetworkResult.Failure -> return DeviceLinkTargetResult.OutcomeUnknown(result.code, scope)
      }
      // A challenge issued for another scope stops the flow before anything is saved.
      check(challenge.scope == scope)
      val next = current.withChallenge(challenge)
      store.save(current, next)
      current = next
    }
    if (current.proof == null) {
      if (expired(current)) return DeviceLinkTargetResult.OutcomeUnknown("DEVICE_LINK_EXPIRED", scope)
      // keyGenerationStarted means an earlier run may have made a key before saving its proof; in
      // that case an existing key is reused, otherwise a fresh one is made.
      val recovering = current.keyGenerationStarted
      check(configured())
      if (!recovering) {
        check(proofFactory.currentDeviceBindingKeyFingerprint() == null) { "Unowned device-binding key" }
        // The generating marker is saved before the key is created, so a crash between the two is
        // seen as recovery next time.
        val generating = current.generating()
        store.save(current, generating)
        current = generating
      }
      val challenge = requireNotNull(current.challenge).toEnrollmentChallenge()
      val proof = when (val result = if (recovering && proofFactory.currentDeviceBindingKeyFingerprint() == null) proofFactory.createFresh(challenge) else if (recovering) proofFactory.createUsingCurrentKey(challenge) else proofFactory.createFresh(challenge)) {
        DeviceEnrollmentProofResult.ChallengeExpired -> return DeviceLinkTargetResult.OutcomeUnknown("DEVICE_LINK_EXPIRED", scope)
        is DeviceEnrollmentProofResult.Success -> result.proof
      }
      // Byte arrays are copied so the stored request holds its own buffers, not the proof's.
      val exact = DeviceEnrollmentCompleteRequest(
        protocolVersion = "RAVEN_DEVICE_ENROLLMENT_V1",
        idempotencyKey = current.idempotencyKey,
        challengeId = scope.linkId,
        publicKeySpki = proof.publicKeySpki.copyOf(),
        challengeSignature = proof.challengeSignature.copyOf(),
        attestationCertificateChainDer = proof.attestationCertificateChainDer.map { it.copyOf() },
        metadata = current.metadata,
        clientReportedSecurityLevel = proof.securityLevel,
      )
      val next = current.withProof(exact)
      store.save(current, next)
      current = next
    }
    // Set once the proof is stored; the device's current key must match it before and after the
    // network call.
    val expectedFingerprint = requireNotNull(current.publicKeySha256)
    check(proofFactory.currentDeviceBindingKeyFingerprint() == expectedFingerprint)
    // The stored state must still equal the in-memory state, so no other writer changed it
    // mid-flow.
    check(DeviceLinkStateCodec.equal(store.load(), current))
    if (expired(current)) return DeviceLinkTargetResult.OutcomeUnknown("DEVICE_LINK_EXPIRED", scope)
    check(configured())
    val status = when (val result = api.proof(scope, current.transcript.secret, requireNotNull(current.proof))) {
      is NetworkResult.Success -> result.value
      is NetworkResult.Failure -> return DeviceLinkTargetResult.OutcomeUnknown(result.code, scope)
    }
    check(status.scope == scope && status.targetPublicKeySha256 == expectedFingerprint)
    check(DeviceLinkStateCodec.equal(store.load(), current))
    check(proofFactory.currentDeviceBindingKeyFingerprint() == expectedFingerprint)
    // Any state other than APPROVED or COMMITTED reports waiting for approval.
    if (status.state !in setOf(DeviceLinkState.APPROVED, DeviceLinkState.COMMITTED)) return awaiting(current, expectedFingerprint)
    if (!complete) return DeviceLinkTargetResult.Approved(scope, expectedFingerprint)
    if (expired(current)) return DeviceLinkTargetResult.OutcomeUnknown("DEVICE_LINK_EXPIRED", scope)
    // The attempt is saved before calling complete.
    if (!current.completionAttempted) {
      val attempted = current.attemptingCompletion()
      store.save(current, attempted)
      current = attempted
    }
    check(configured())
    val response = when (val result = api.complete(scope, current.transcript.secret, requireNotNull(current.proof))) {
      is NetworkResult.Success -> result.value
      is NetworkResult.Failure -> return DeviceLinkTargetResult.OutcomeUnknown(result.code, scope)
    }
    check(proofFactory.currentDeviceBindingKeyFingerprint() == expectedFingerprint)
    // Math.addExact throws on overflow, which protect reports as local state; e.g. enrolledAt 1000
    // needs expiresAt exactly 1000 + SESSION_LIFETIME, and enrolledAt must lie within
    // GRANT_LIFETIME before the scope's expiry.
    check(
      response.linkId == scope.linkId &&
      response.accountId == scope.accountId &&
      response.sourceDeviceId == scope.sourceDeviceId &&
      response.targetDeviceId == scope.targetDeviceId &&
      response.session.endpoint.baseUrl == endpoint.baseUrl &&
      response.enrollment.trust == status.trust &&
      response.enrollment.enrolledAtEpochMillis > 0 &&
      response.enrollment.enrolledAtEpochMillis <= scope.expiresAtEpochMillis &&
      response.enrollment.enrolledAtEpochMillis >= scope.expiresAtEpochMillis - DeviceLinkWire.GRANT_LIFETIME &&
      // The refresh credential is valid for 90 days from enrollment.
      response.expiresAtEpochMillis == Math.addExact(response.enrollment.enrolledAtEpochMillis, DeviceLinkWire.SESSION_LIFETIME)
    )
    // Installs the session only after all response checks pass.
    store.install(current, response)
    return DeviceLinkTargetResult.Linked(scope.accountId, scope.targetDeviceId, response.enrollment)
  }

  private fun awaiting(p: PendingDeviceLink, fp: String) = DeviceLinkTargetResult.AwaitingApproval(
    p.transcript.scope,
    fp,
    DeviceLinkConfirmation(p.transcript.scope.linkId, fp),
  )

  /**
   * A link counts as expired at exactly its expiry instant, not just after.
   */
  private fun expired(p: PendingDeviceLink) =
    nowEpochMillis() >= p.transcript.scope.expiresAtEpochMillis

  private fun configured(): Boolean = api.endpoint.baseUrl == endpoint.baseUrl

  /**
   * Cancellation is rethrown so coroutine cancellation still propagates; every other exception
   * gives a result with no scope.
   */
  private suspend fun protect(block: suspend () -> DeviceLinkTargetResult): DeviceLinkTargetResult =
    try { block() } catch (c: CancellationException) { throw c } catch (e: Exception) {
      DeviceLinkTargetResult.OutcomeUnknown("DEVICE_LINK_LOCAL_STATE", null)
    }
}
