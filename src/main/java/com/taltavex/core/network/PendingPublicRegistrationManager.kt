/*
 * Manages a single unfinished public registration: prepare creates or reuses it, identityForResume
 * exposes it for an endpoint, and complete or discardRejected finishes it. Every method except
 * load runs inside the pending store's transaction, so each check of the pending attempt and the
 * session store happens together with the save or clear that follows. complete and discardRejected
 * act only when the stored attempt still matches the one passed in, so prepare must run first.
 */
package com.taltavex.core.network

import java.security.MessageDigest
import java.security.SecureRandom

class PendingPublicRegistrationManager(
    private val pending: PendingPublicRegistrationStore,
    private val sessions: BackendSessionStore,
    private val newProof: () -> ByteArray = {
        ByteArray(32).also { SecureRandom().nextBytes(it) }
    },
) {
    fun load(): PublicRegistrationAttempt? = pending.load()

    // Returns null if any session is already saved or nothing is pending. It also returns null
    // when the attempt's endpoint differs from the base URL that BackendEndpoint.https derives
    // from endpointUrl.
    fun identityForResume(endpointUrl: String): PendingRegistrationIdentity? = pending.transaction {
        if (sessions.load() != null) return@transaction null
        val attempt = pending.load() ?: return@transaction null
        if (attempt.endpointUrl != BackendEndpoint.https(endpointUrl).baseUrl) return@transaction null
        PendingRegistrationIdentity(accountId = attempt.accountId, displayName = attempt.displayName)
    }

    fun prepare(
        endpointUrl: String,
        username: String,
        displayName: String,
    ): PublicRegistrationAttempt =
        pending.transaction {
            // Zero-filled proof: this candidate only serves to validate the identity before a real proof exists.
            val candidate = PublicRegistrationAttempt.restore(endpointUrl, username, displayName, ByteArray(32)).also {
                sessions.assertPublicRegistrationAllowed(
                    BackendProfileBinding.create(it.endpointUrl, it.accountId, 1),
                )
            }
            // If an attempt with the same endpoint, account and display name already exists, it is
            // returned unchanged and keeps its first proof. Any difference throws instead of
            // replacing it.
            val existing = pending.load()
            if (existing != null) {
                if (
                    existing.endpointUrl != candidate.endpointUrl ||
                    existing.accountId != candidate.accountId ||
                    existing.displayName != candidate.displayName
                ) {
                    throw PendingRegistrationConflictException()
                }
                return@transaction existing
            }

            // The local proof array is zeroed in finally, even if restore or save throws.
            val proof = newProof()
            try {
                val attempt = PublicRegistrationAttempt.restore(endpointUrl, username, displayName, proof)
                pending.save(attempt)
                attempt
            } finally {
                proof.fill(0)
            }
        }

    // The session must use the attempt's endpoint and account and must be device 1. A session that
    // is already saved is accepted only if sameSession is true; otherwise this throws
    // RegistrationSessionConflictException. In both accepted cases the pending attempt is cleared.
    fun complete(attempt: PublicRegistrationAttempt, session: BackendSessionConfiguration) {
        pending.transaction {
            require(
                session.endpoint.baseUrl == attempt.endpointUrl &&
                    session.accountId == attempt.accountId &&
                    session.deviceId == 1,
            ) {
                "Registration session does not match the pending attempt"
            }
            check(pending.load()?.matches(attempt) == true) {
                "Pending registration changed before completion"
            }
            sessions.load()?.let {
                if (!it.sameSession(session)) throw RegistrationSessionConflictException()
            } ?: sessions.save(session)
            pending.clear()
        }
    }

    // Endpoint, account and device are compared first. Tokens are then compared with
    // MessageDigest.isEqual, and both token copies are zeroed afterwards.
    private fun BackendSessionConfiguration.sameSession(other: BackendSessionConfiguration): Boolean {
        if (endpoint.baseUrl != other.endpoint.baseUrl ||
            accountId != other.accountId ||
            deviceId != other.deviceId
        ) {
            return false
        }
        val currentToken = tokenBytesCopy()
        val replacementToken = other.tokenBytesCopy()
        return try {
            MessageDigest.isEqual(currentToken, replacementToken)
        } finally {
            currentToken.fill(0)
            replacementToken.fill(0)
        }
    }

    // Allowed only while no session is saved and the stored attempt still matches. Otherwise the
    // pending attempt is left as it is.
    fun discardRejected(attempt: PublicRegistrationAttempt) {
        pending.transaction {
            check(sessions.load() == null) { "Cannot discard registration after a session was saved" }
            check(pending.load()?.matches(attempt) == true) {
                "Pending registration changed before rejection"
            }
            pending.clear()
        }
    }
}
