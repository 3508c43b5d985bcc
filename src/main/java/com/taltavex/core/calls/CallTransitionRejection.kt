/*
 * Names two reasons a call transition can be refused.
 */
package com.taltavex.core.calls

enum class CallTransitionRejection {
    WRONG_CALL,
    ILLEGAL_TRANSITION,
}
