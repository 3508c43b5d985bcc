/*
 * Wraps the lease's suspending ensureCurrent call in one internal function.
 */
package com.taltavex.feature.chat

import com.taltavex.core.messaging.EphemeralMediaLease

internal suspend fun ensureLeaseCurrent(lease: EphemeralMediaLease) { lease.ensureCurrent() }
