package com.taltavex.core.network

/**
 * One outgoing backend call; the body defaults to an empty array.
 */
class BackendHttpRequest(
    val method: BackendHttpMethod,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray = ByteArray(0),
) {
    /**
     * Prints header names and the body size only, so header values and body bytes stay out of
     * logs.
     */
    override fun toString(): String = "BackendHttpRequest(method=$method, url=$url, headerNames=${headers.keys}, bodyBytes=${body.size})"
}
