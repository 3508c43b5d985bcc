/*
 * Enrollment stages in declared order: key generation, ready to submit, completion attempted.
 */
package com.taltavex.core.network

enum class PendingEnrollmentPhase {
    GENERATING_KEY,
    READY_TO_SUBMIT,
    COMPLETION_ATTEMPTED,
}
