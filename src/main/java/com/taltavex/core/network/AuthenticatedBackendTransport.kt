package com.taltavex.core.network

/**
 * Keeps the old name compiling while pointing callers to the replacement.
 */
@Deprecated("Use CancellableHttpsBackendEngine", ReplaceWith("CancellableHttpsBackendEngine"))
typealias HttpsUrlConnectionBackendEngine = CancellableHttpsBackendEngine

/**
 * Matches the header name case-insensitively. Returns the first value of the first match, or null
 * if there is none.
 */
internal fun BackendHttpResponse.headerFirst(name: String): String? =
    headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
