package com.taltavex.core.network

/**
 * Status, multi-valued headers and raw body of a backend reply.
 */
data class BackendHttpResponse(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
) {
    /**
     * Declared outside the constructor, so it is not part of equals, hashCode or copy.
     */
    internal var authorizationAttempt: BackendAuthorizationAttempt? = null
}
