/*
 * Supplies the call ID carried by an admission's link, read on each invocation.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallId
import com.taltavex.core.calls.ConferenceLinkAdmission

private class AdmissionCallIdProvider(
    private val admission: ConferenceLinkAdmission,
) : () -> CallId {
    override fun invoke(): CallId = admission.link.callId
}
