/*
 * Two-valued authorization status: OPEN lets authenticated work proceed, and AUTH_REQUIRED pauses
 * it.
 */
package com.taltavex.core.network

enum class BackendAuthorizationState {
    OPEN,
    AUTH_REQUIRED,
}
