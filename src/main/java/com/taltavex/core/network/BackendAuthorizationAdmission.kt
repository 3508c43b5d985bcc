/*
 * Lists the three possible results of a backend authorization check.
 */
package com.taltavex.core.network

enum class BackendAuthorizationAdmission {
    ADMITTED,
    AUTH_REQUIRED,
    MISMATCH,
}
