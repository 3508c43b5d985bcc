/*
 * Sends a people search query unchanged to the account directory API and returns its network
 * result as given.
 */
package com.taltavex.app

import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.RavenAccountDirectoryApi
import com.taltavex.core.network.RavenDirectoryPerson

internal suspend fun searchPeople(
    api: RavenAccountDirectoryApi,
    query: String,
): NetworkResult<List<RavenDirectoryPerson>> = api.searchPeople(query)
