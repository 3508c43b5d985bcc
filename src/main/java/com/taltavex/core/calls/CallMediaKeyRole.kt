/*
 * Distinguishes the caller and responder sides of a call media key.
 */
package com.taltavex.core.calls

enum class CallMediaKeyRole {
    CALLER,
    RESPONDER,
}
