/*
 * Adapts an OwnedCallAcknowledgementWorker into a plain function: each acknowledgement ticket goes
 * to the worker's admit, and its admission is returned unchanged.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallSignalAckAdmission
import com.taltavex.core.calls.CallSignalAcknowledgementTicket
import com.taltavex.core.calls.OwnedCallAcknowledgementWorker

private class AckIngress(
    private val worker: OwnedCallAcknowledgementWorker,
) : Function1<CallSignalAcknowledgementTicket, CallSignalAckAdmission> {
    override fun invoke(ticket: CallSignalAcknowledgementTicket): CallSignalAckAdmission =
        worker.admit(ticket)
}
