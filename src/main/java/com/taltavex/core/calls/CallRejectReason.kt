/*
 * Reasons a call can be rejected, from declined to unsupported.
 */
package com.taltavex.core.calls

enum class CallRejectReason { DECLINED, BUSY, SECURITY_CHANGED, UNSUPPORTED }
