/*
 * Three retention outcomes for a call signal: Retained, Consumed, or Refused.
 */
package com.taltavex.core.calls

enum class CallSignalRetention {
    Retained,
    Consumed,
    Refused
}
