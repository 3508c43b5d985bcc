/*
 * Invitation states: pending, or settled as answered, ended or expired.
 */
package com.taltavex.core.calls

enum class CallInvitationDecision { PENDING, ANSWERED, ENDED, EXPIRED }
