/*
 * Error used when the auth-required pause cannot be persisted; it carries the code AUTH_REQUIRED.
 */
package com.taltavex.core.network

internal class BackendAuthorizationPersistenceException :
    IllegalStateException("AUTH_REQUIRED: authorization pause persistence unavailable") {
    val authorizationCode: String
        get() = "AUTH_REQUIRED"
}
