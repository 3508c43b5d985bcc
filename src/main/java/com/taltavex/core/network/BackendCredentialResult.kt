/*
 * Outcome of a credential lookup: an available access token, or none at all.
 */
package com.taltavex.core.network

sealed interface BackendCredentialResult {
    data class Available(val token: BackendAccessToken) : BackendCredentialResult
    data object Missing : BackendCredentialResult
}
