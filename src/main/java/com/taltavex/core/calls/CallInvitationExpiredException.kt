/*
 * IllegalStateException signalling that an invitation has left the pending state.
 */
package com.taltavex.core.calls

class CallInvitationExpiredException : IllegalStateException("Call invitation is no longer pending")
