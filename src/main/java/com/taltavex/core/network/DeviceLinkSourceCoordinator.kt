/*
 * Runs the source-device side of a device link: creating a link grant, polling its status,
 * approving a confirmed target key, or aborting the link. Each public call holds one mutex. It
 * checks that the captured backend session is still active at the start and again after each
 * successful response. The in-progress attempt is persisted through the store, so an interrupted
 * create or approval is retried with the same request id. Network failures and local errors become
 * OutcomeUnknown rather than definite failures.
 */
package com.taltavex.core.network

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceLinkSourceCoordinator internal constructor(
    private val api: DeviceLinkSourceApi,
    private val store: SourceDeviceLinkStore,
    private val capturedSession: BackendSessionConfiguration,
    private val sessions: BackendSessionStore,
    private val accountDevices: AccountDevicesApi,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Serializes every public operation on this instance, so two calls never read and rewrite the
    // same stored attempt at once.
    private val mutex = Mutex()

    suspend fun create(): DeviceLinkSourceResult = mutex.withLock { protect {
        // A saved attempt without a scope means the create request was sent but its response was
        // never stored. It is replayed with the same request id, revision and secret instead of
        // starting a new link.
        assertCurrent(); store.current()?.let { saved ->
            if (saved.scope == null) return@protect finishCreate(saved)
            // An unexpired saved link is reused unless the server reports it ABORTED or COMMITTED.
            // Expired or terminal links fall through to createNew.
            if (saved.scope.expiresAtEpochMillis > nowEpochMillis()) {
                val status = statusInternal(saved)
                // Any non-Current result, such as a network failure, is returned as is, so an
                // unknown outcome does not start a second link.
                if (status !is DeviceLinkSourceResult.Current || status.status.state !in setOf(DeviceLinkState.ABORTED, DeviceLinkState.COMMITTED)) return@protect status
            }
        }; createNew()
    } }

    // Skips create's reuse checks and always starts a new attempt once the session check passes.
    suspend fun createFresh(): DeviceLinkSourceResult = mutex.withLock { protect { assertCurrent(); createNew() } }
    suspend fun status(linkId: String): DeviceLinkSourceResult = mutex.withLock { protect {
        // Only links recorded locally can be queried, and an unknown id is a definite Failure
        // rather than OutcomeUnknown.
        assertCurrent(); val saved = store.find(linkId) ?: return@protect DeviceLinkSourceResult.Failure("DEVICE_LINK_NOT_LOCAL")
        statusInternal(saved)
    } }

    suspend fun approve(linkId: String, confirmedTargetPublicKeySha256: String): DeviceLinkSourceResult = mutex.withLock { protect {
        // requireNotNull throws for an attempt whose create never completed, and protect reports
        // that as OutcomeUnknown with a null scope.
        assertCurrent(); val original = store.find(linkId) ?: return@protect DeviceLinkSourceResult.Failure("DEVICE_LINK_NOT_LOCAL"); val scope = requireNotNull(original.scope)
        if (nowEpochMillis() >= scope.expiresAtEpochMillis) return@protect DeviceLinkSourceResult.OutcomeUnknown("DEVICE_LINK_EXPIRED", scope)
        // Status is fetched again so the confirmation is compared with the server's current target
        // fingerprint, not a cached one.
        val status = when (val r = api.status(linkId)) { is NetworkResult.Failure -> return@protect DeviceLinkSourceResult.OutcomeUnknown(r.code, scope); is NetworkResult.Success -> r.value }
        assertCurrent(); check(status.scope == scope)
        // Approval proceeds only when the fingerprint matches and the link is PROVED or already
        // APPROVED. A link still in CREATED fails here.
        if (status.targetPublicKeySha256 != confirmedTargetPublicKeySha256 || status.state !in setOf(DeviceLinkState.PROVED, DeviceLinkState.APPROVED)) return@protect DeviceLinkSourceResult.Failure("DEVICE_LINK_CONFIRMATION_MISMATCH")
        val directory = when (val r = accountDevices.listDevices()) { is NetworkResult.Failure -> return@protect DeviceLinkSourceResult.Failure(r.code, r.requestId); is NetworkResult.Success -> r.value }
        assertCurrent(); check(directory.accountId == scope.accountId && directory.currentDeviceId == scope.sourceDeviceId)
        // The grant is tied to the directory revision read at create time. If that revision has
        // moved, approval is refused.
        if (directory.directoryRevision != scope.directoryRevision) return@protect DeviceLinkSourceResult.Failure("DEVICE_LINK_DIRECTORY_CHANGED")
        // A previously persisted approval is reused so a retried request keeps its idempotency id
        val attempt = if (original.approvalRequestId != null) { check(original.approvalFingerprint == confirmedTargetPublicKeySha256 && original.approvalRevision == directory.directoryRevision); original }
        else original.copy(approvalRequestId = UUID.randomUUID().toString(), approvalRevision = directory.directoryRevision, approvalFingerprint = confirmedTargetPublicKeySha256).also { store.save(original, it) }
        // Expiry is checked again because the status and directory round trips take time. A grant
        // with one second left can lapse during them.
        if (nowEpochMillis() >= scope.expiresAtEpochMillis) return@protect DeviceLinkSourceResult.OutcomeUnknown("DEVICE_LINK_EXPIRED", scope)
        // The response must echo the same scope and fingerprint. A mismatch throws, and protect
        // reports it as OutcomeUnknown.
        when (val approved = api.approve(linkId, requireNotNull(attempt.approvalRequestId), requireNotNull(attempt.approvalRevision), confirmedTargetPublicKeySha256)) { is NetworkResult.Failure -> DeviceLinkSourceResult.OutcomeUnknown(approved.code, scope); is NetworkResult.Success -> { assertCurrent(); val v=approved.value; check(v.scope == scope && v.targetPublicKeySha256 == confirmedTargetPublicKeySha256); current(attempt, v) } }
    } }

    suspend fun abort(linkId: String): DeviceLinkSourceResult = mutex.withLock { protect {
        assertCurrent(); val attempt = store.find(linkId) ?: return@protect DeviceLinkSourceResult.Failure("DEVICE_LINK_NOT_LOCAL"); val scope = requireNotNull(attempt.scope)
        // A network failure stays unknown because the abort may still have reached the server.
        // Success must report ABORTED for the same scope.
        when (val r = api.abort(linkId)) { is NetworkResult.Failure -> DeviceLinkSourceResult.OutcomeUnknown(r.code, scope); is NetworkResult.Success -> { assertCurrent(); val v=r.value; check(v.scope == scope && v.state == DeviceLinkState.ABORTED); current(attempt, v) } }
    } }

    // The issued scope must belong to this session and expire within the next two minutes
    private suspend fun finishCreate(attempt: SourceDeviceLinkAttempt): DeviceLinkSourceResult { val r = api.create(attempt.requestId, attempt.directoryRevision, attempt.secret)
        // Replaces the scope-less stored attempt with one holding the issued scope, so later calls
        // take the status path instead of replaying create.
        return when (r) { is NetworkResult.Failure -> DeviceLinkSourceResult.OutcomeUnknown(r.code, attempt.scope); is NetworkResult.Success -> { assertCurrent(); val scope = r.value; check(scope.accountId == capturedSession.accountId && scope.sourceDeviceId == capturedSession.deviceId && scope.directoryRevision == attempt.directoryRevision); check(scope.expiresAtEpochMillis > nowEpochMillis() && scope.expiresAtEpochMillis - nowEpochMillis() <= DeviceLinkWire.GRANT_LIFETIME); val clean = SourceDeviceLinkAttempt(attempt.requestId, attempt.directoryRevision, attempt.secret, scope); store.save(attempt, clean); current(clean, DeviceLinkStatus(scope, DeviceLinkState.CREATED)) } }
    }

    // The attempt is saved before the server call. A crash before the response therefore leaves a
    // scope-less record that create replays.
    private suspend fun createNew(): DeviceLinkSourceResult { val directory = when (val r=accountDevices.listDevices()) { is NetworkResult.Failure -> return DeviceLinkSourceResult.Failure(r.code, r.requestId); is NetworkResult.Success -> r.value }; assertCurrent(); check(directory.accountId==capturedSession.accountId && directory.currentDeviceId==capturedSession.deviceId); val attempt=SourceDeviceLinkAttempt(UUID.randomUUID().toString(), directory.directoryRevision, DeviceLinkSecret.random()); store.save(null, attempt); return finishCreate(attempt) }
    // Expired links are reported as unknown without any network call.
    private suspend fun statusInternal(attempt: SourceDeviceLinkAttempt): DeviceLinkSourceResult { val scope=requireNotNull(attempt.scope); if (nowEpochMillis() >= scope.expiresAtEpochMillis) return DeviceLinkSourceResult.OutcomeUnknown("DEVICE_LINK_EXPIRED", scope); return when(val r=api.status(scope.linkId)){ is NetworkResult.Failure -> DeviceLinkSourceResult.OutcomeUnknown(r.code, scope); is NetworkResult.Success -> { assertCurrent(); check(r.value.scope==scope); current(attempt, r.value) } } }
    // The secret is exposed in the transcript only while the link is CREATED, PROVED or APPROVED;
    // any other state yields null.
    private fun current(attempt: SourceDeviceLinkAttempt, status: DeviceLinkStatus): DeviceLinkSourceResult.Current = DeviceLinkSourceResult.Current(status, if (status.state in setOf(DeviceLinkState.CREATED, DeviceLinkState.PROVED, DeviceLinkState.APPROVED)) DeviceLinkTranscript(capturedSession.endpoint.baseUrl, status.scope, attempt.secret) else null)
    // Requires both the API binding and the stored session to match. A missing or different
    // session throws, which protect reports as OutcomeUnknown.
    private fun assertCurrent() { check(api.isBoundTo(capturedSession) && sessions.load()?.sameSessionAs(capturedSession)==true) { "Source session changed" } }
    // Any local failure other than cancellation is reported as an unknown outcome
    private suspend fun protect(block: suspend () -> DeviceLinkSourceResult): DeviceLinkSourceResult = try { block() } catch (c: CancellationException) { throw c } catch (e: Exception) { DeviceLinkSourceResult.OutcomeUnknown("DEVICE_LINK_LOCAL_STATE", null) }
}
