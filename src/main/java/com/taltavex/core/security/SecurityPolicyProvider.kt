/*
 * Exposes the current security policy as a state flow that observers can collect or read.
 */
package com.taltavex.core.security

import kotlinx.coroutines.flow.StateFlow

interface SecurityPolicyProvider {
    val policy: StateFlow<SecurityPolicy>
}
