/*
 * Success holds a value, and Failure holds an error code with an optional request id.
 */
package com.taltavex.core.network

sealed interface NetworkResult<out T> {
    data class Success<T>(val value: T) : NetworkResult<T>

    data class Failure(
        val code: String,
        val requestId: String? = null,
    ) : NetworkResult<Nothing>
}
