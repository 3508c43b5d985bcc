/*
 * Identifies the backend profile (endpoint, account and device) that local data belongs to. The
 * private constructor means `create` is the only way to build one. `create` normalizes the
 * endpoint and validates the account and device, so equal inputs give equal bindings. `from` sends
 * a session's fields through those same checks.
 */
package com.taltavex.core.network

import java.nio.charset.CharacterCodingException

data class BackendProfileBinding private constructor(
    val endpointUrl: String,
    val accountId: String,
    val deviceId: Int,
) {
    companion object {
        const val ANONYMOUS_ACCOUNT_ID = "raven.local.pending-account"

        fun create(endpointUrl: String, accountId: String, deviceId: Int): BackendProfileBinding {
            val endpoint = BackendEndpoint.https(endpointUrl).baseUrl
            val account = accountId.trim()
            // The account id is measured after trimming and must be 1 to 128 characters long; the
            // device id must be at least 1.
            require(account.isNotBlank() && account.length <= 128 && deviceId > 0) { "Invalid backend profile" }
            require(account != ANONYMOUS_ACCOUNT_ID) { "Anonymous local account id is reserved" }
            try {
                // The encoded bytes are thrown away; the call only rejects text that is not valid
                // UTF-16, such as an unpaired surrogate.
                account.encodeToByteArray(throwOnInvalidSequence = true)
            } catch (failure: CharacterCodingException) {
                throw IllegalArgumentException("Invalid backend profile text", failure)
            }
            return BackendProfileBinding(endpoint, account, deviceId)
        }

        fun from(session: BackendSessionConfiguration): BackendProfileBinding =
            create(
                endpointUrl = session.endpoint.baseUrl,
                accountId = session.accountId,
                deviceId = session.deviceId,
            )
    }
}
