package com.taltavex.core.network

/**
 * The HTTP verbs a backend request can be sent with.
 */
enum class BackendHttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
}
