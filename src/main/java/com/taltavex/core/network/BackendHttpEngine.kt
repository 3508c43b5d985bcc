package com.taltavex.core.network

/**
 * Performs one backend HTTP request and returns the response it produces.
 */
fun interface BackendHttpEngine {
    suspend fun execute(request: BackendHttpRequest): BackendHttpResponse
}
