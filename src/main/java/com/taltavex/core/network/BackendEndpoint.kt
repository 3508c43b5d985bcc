/*
 * Validates a configured backend base URL and turns relative API paths into absolute URLs on that
 * same host. The companion factory `https` is the only way to build an instance, so every endpoint
 * has already passed its checks. `resolve` then depends on the stored `baseUri`, which always ends
 * in a slash.
 */
package com.taltavex.core.network

import java.net.URI

class BackendEndpoint private constructor(
    val baseUrl: String,
    private val baseUri: URI,
) {
    companion object {
        fun https(baseUrl: String): BackendEndpoint {
            val normalized = baseUrl.trim().removeSuffix("/")
            val uri = runCatching { URI("$normalized/") }
                .getOrElse { throw IllegalArgumentException("Invalid backend URL", it) }
            require(uri.scheme.equals("https", ignoreCase = true)) { "RAVEN backend requires HTTPS" }
            require(uri.host?.isNotBlank() == true) { "RAVEN backend host is required" }
            require(uri.userInfo == null) { "Backend URL must not contain credentials" }
            require(uri.query == null) { "Backend base URL must not contain query" }
            require(uri.fragment == null) { "Backend base URL must not contain fragment" }
            require(uri.port in listOf(-1, 443)) { "RAVEN backend must use the HTTPS default port" }
            // Because a slash was appended, a bare host has path "/"; anything longer, such as
            // "/api/", fails here.
            require(uri.path.isNullOrBlank() || uri.path == "/") { "Backend base URL must not contain an application path" }
            return BackendEndpoint(baseUrl = normalized, baseUri = uri)
        }
    }

    fun resolve(relativePath: String): String {
        require(relativePath.startsWith('/')) { "Backend path must start with /" }
        require(!relativePath.startsWith("//")) { "Backend path must not be authority-relative" }
        require('\\' !in relativePath) { "Backend path must use URL separators" }
        require(relativePath.length <= 2_048) { "Backend path is too long" }
        // The checks after resolving look at the URL that results, so anything the path changed
        // about the scheme, host, user info or fragment is caught.
        val resolved = baseUri.resolve(relativePath)
        require(resolved.scheme.equals("https", ignoreCase = true)) { "Backend must remain HTTPS" }
        require(resolved.host.equals(baseUri.host, ignoreCase = true)) { "Backend path escaped configured host" }
        require(resolved.userInfo == null) { "Backend URL must not contain user info" }
        require(resolved.fragment == null) { "Backend URL must not contain fragment" }
        return resolved.toASCIIString()
    }
}
