/*
 * Keeps at most one pending device-link reservation in an encrypted table and, when linking
 * completes, replaces it with a backend session and an active enrollment state. Each public
 * operation runs inside a database transaction. Each one first checks that no profile binding, no
 * session and no public-registration reservation exists. save is compare-and-set: the stored row
 * must equal the caller's expected value, and a change may only add progress. install consumes the
 * reservation only once completion was attempted and a proof recorded, after matching the
 * completion's scope, endpoint and timestamps against it.
 */
package com.taltavex.core.network

import com.taltavex.core.database.RavenEncryptedDatabase
import com.taltavex.core.model.DeviceId

class SqlCipherPendingDeviceLinkStore(private val database: RavenEncryptedDatabase): PendingDeviceLinkStore {
    /**
     * Used by assertFresh to prove the installation is unclaimed, and by install to store the
     * finished session.
     */
    private val sessions = SqlCipherBackendSessionStore(database)
    private val binding = SqlCipherBackendProfileBinding(database)
    /**
     * The CHECK on singleton_id pins the primary key to 1, so the table can hold at most one row.
     */
    init { database.execute("CREATE TABLE IF NOT EXISTS raven_pending_device_link(\n  singleton_id INTEGER PRIMARY KEY CHECK(singleton_id=1),endpoint_url TEXT NOT NULL,\n  payload BLOB NOT NULL,format_version INTEGER NOT NULL)") }
    override fun load(): PendingDeviceLink? = database.transaction { assertFresh(); read() }
    override fun save(expected: PendingDeviceLink?, value: PendingDeviceLink) = database.transaction {
        assertFresh(); check(DeviceLinkStateCodec.equal(read(), expected)) { "Device-link reservation changed" }
        // When a reservation exists, its transcript, idempotency key and metadata are fixed, and
        // both flags can only go from false to true. A challenge, once set, keeps its scope and
        // nonce. Once a proof exists, the comparison rebuilds value with the old flags, so only
        // the flags may still change.
        expected?.let { check(it.transcript.payload()==value.transcript.payload() && it.idempotencyKey==value.idempotencyKey && it.metadata==value.metadata); check(!it.keyGenerationStarted||value.keyGenerationStarted); check(!it.completionAttempted||value.completionAttempted); it.challenge?.let { c -> check(value.challenge?.scope==c.scope && value.challenge!!.nonce.contentEquals(c.nonce)) }; if(it.proof!=null) check(DeviceLinkStateCodec.equal(it,PendingDeviceLink(value.transcript,value.metadata,value.idempotencyKey,value.challenge,it.keyGenerationStarted,value.proof,it.completionAttempted))) }
        val encoded=DeviceLinkStateCodec.encode(value)
        // Deleting before inserting replaces the single row inside the same transaction, and the
        // finally block zeroes the encoded bytes whether or not the write succeeds.
        try { database.execute("DELETE FROM raven_pending_device_link WHERE singleton_id=1"); database.execute("INSERT INTO raven_pending_device_link(singleton_id,endpoint_url,payload,format_version) VALUES(1,?,?,1)",arrayOf(value.transcript.endpointUrl,encoded))}
        finally { encoded.fill(0) }
    }
    override fun install(expected: PendingDeviceLink, completion: DeviceLinkCompletion) = database.transaction {
        assertFresh(); check(DeviceLinkStateCodec.equal(read(),expected)) { "Device-link reservation changed" }
        // Only a reservation that already recorded its proof and marked completion as attempted
        // can be installed.
        check(expected.completionAttempted&&expected.proof!=null); val s=expected.transcript.scope
        check(completion.linkId==s.linkId && completion.accountId==s.accountId && completion.sourceDeviceId==s.sourceDeviceId && completion.targetDeviceId==s.targetDeviceId)
        check(completion.session.endpoint.baseUrl==expected.transcript.endpointUrl)
        // Enrollment must fall within the two minutes before the link expires and last exactly 90 days.
        val enrolled=completion.enrollment.enrolledAtEpochMillis; check(enrolled>0 && enrolled>=s.expiresAtEpochMillis-DeviceLinkWire.GRANT_LIFETIME && enrolled<=s.expiresAtEpochMillis)
        // addExact throws ArithmeticException on overflow instead of wrapping into a wrong expiry.
        check(completion.expiresAtEpochMillis==Math.addExact(enrolled,DeviceLinkWire.SESSION_LIFETIME))
        // Once the session is saved, assertFresh rejects any later load, save or install, so the
        // reservation cannot be reused.
        database.execute("DELETE FROM raven_pending_device_link WHERE singleton_id=1"); sessions.save(completion.session)
        // requireNotNull throws IllegalArgumentException if the reservation never recorded a
        // public-key hash.
        ScopedDeviceEnrollmentStateStore(database,BackendProfileBinding.from(completion.session)).save(DeviceEnrollmentLocalState.Active(DeviceId(s.targetDeviceId.toString()),requireNotNull(expected.publicKeySha256),completion.enrollment))
    }
    private fun assertFresh(){check(binding.read()==null&&sessions.load()==null){"Device link requires an unclaimed installation"}; check(binding.pendingReservation()==null){"Public registration is already reserved"}}
    private fun read():PendingDeviceLink? {
        // LIMIT 2 fetches a possible second row so the size check below fails, instead of silently
        // picking one. The typeof expression confirms the storage type of each column, because
        // SQLite columns accept values of other types.
        val rows=database.queryList("SELECT singleton_id,endpoint_url,payload,format_version,\n   (typeof(singleton_id)='integer' AND typeof(endpoint_url)='text' AND typeof(payload)='blob' AND typeof(format_version)='integer')\nFROM raven_pending_device_link ORDER BY singleton_id LIMIT 2"){c->
            check(c.getLong(0)==1L&&c.getLong(3)==1L&&c.getInt(4)==1)
            val endpoint=BackendEndpoint.https(c.getString(1))
            // The parsed endpoint must give back exactly the stored string, so a URL that parsing
            // would alter is rejected.
            check(endpoint.baseUrl==c.getString(1))
            // The blob is copied so the copy can be zeroed after decoding.
            val raw=c.getBlob(2).copyOf()
            try{DeviceLinkStateCodec.decode(raw,endpoint)} finally{raw.fill(0)}
        }
        check(rows.size<=1); return rows.singleOrNull()
    }
}
