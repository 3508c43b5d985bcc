/*
 * Holds account devices state: an optional snapshot, busy flag, error text and revoked-access
 * flag.
 */
package com.taltavex.feature.securitycenter

import com.taltavex.core.network.AccountDevicesSnapshot

data class AccountDevicesUiState(
    val snapshot: AccountDevicesSnapshot? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val accessRevoked: Boolean = false,
)
