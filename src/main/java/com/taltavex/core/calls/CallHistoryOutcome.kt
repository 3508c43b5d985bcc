/*
 * Possible results that a call history entry can record.
 */
package com.taltavex.core.calls

enum class CallHistoryOutcome { IN_PROGRESS, COMPLETED, MISSED, DECLINED, CANCELLED, NO_ANSWER, FAILED, INTERRUPTED }
