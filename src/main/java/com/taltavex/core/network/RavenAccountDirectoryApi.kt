package com.taltavex.core.network

/**
 * A search returns at most limit people, with 20 as the default.
 */
interface RavenAccountDirectoryApi {
    /**
     * Searches public identities in the account directory.
     */
    suspend fun searchPeople(
        query: String,
        limit: Int = 20,
    ): NetworkResult<List<RavenDirectoryPerson>>
}
