/*
 * Announces the content policy and returns true only for a NetworkResult.Success.
 */
package com.taltavex.app

import com.taltavex.core.network.HttpContentPolicyApi
import com.taltavex.core.network.NetworkResult

internal suspend fun announceContentPolicy(api: HttpContentPolicyApi): Boolean =
    api.announce() is NetworkResult.Success
