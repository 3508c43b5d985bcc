/*
 * Stateless rules that decide whether local data may be read, saved, registered or sent under a
 * given backend profile. `claimed` combines the stored pin with the current session into one
 * claim. The other checks use that claim, or the pin, and throw a binding exception to refuse.
 */
package com.taltavex.core.network

object BackendProfileBindingPolicy {
    /**
     * A pin and a session that differ throw an exception. Otherwise the pin is returned if
     * present, then the session, and null only when both are null.
     */
    fun claimed(pin: BackendProfileBinding?, currentSession: BackendProfileBinding?): BackendProfileBinding? {
        if (pin != null && currentSession != null && pin != currentSession) {
            throw BackendProfileConflictException()
        }
        return pin ?: currentSession
    }

    /**
     * Only the case of no claim together with sensitive unbound data is refused.
     */
    fun requireFreshIfUnclaimed(claim: BackendProfileBinding?, sensitiveUnboundData: Boolean) {
        if (claim == null && sensitiveUnboundData) {
            throw BackendProfileBindingUnknownException()
        }
    }

    fun authorizeSave(
        claim: BackendProfileBinding?,
        pending: BackendProfileBinding?,
        requested: BackendProfileBinding,
    ) {
        // A claim overrides pending: when a claim exists, pending is ignored. When both are null,
        // any requested profile may save.
        when {
            claim != null -> if (claim != requested) throw BackendProfileConflictException()
            pending != null && pending != requested -> throw BackendProfileConflictException()
        }
    }

    /**
     * Unlike authorizeSave, any existing claim blocks registration, even one equal to the
     * requested profile.
     */
    fun authorizeRegistration(
        claim: BackendProfileBinding?,
        pending: BackendProfileBinding?,
        requested: BackendProfileBinding,
    ) {
        if (claim != null) throw RegistrationSessionConflictException()
        if (pending != null && pending != requested) throw PendingRegistrationConflictException()
    }

    /**
     * With no pin nothing is checked. With a pin, the reserved anonymous id always conflicts, as
     * does any other account id.
     */
    fun authorizeOutgoing(pin: BackendProfileBinding?, localAccountId: String) {
        if (pin != null && (
                localAccountId == BackendProfileBinding.ANONYMOUS_ACCOUNT_ID ||
                    pin.accountId != localAccountId
            )
        ) {
            throw BackendProfileConflictException()
        }
    }
}
