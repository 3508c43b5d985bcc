/*
 * Supplies the current backend access token on demand, or reports it missing.
 */
package com.taltavex.core.network

fun interface BackendCredentialProvider {
    suspend fun credential(): BackendCredentialResult
}
