package com.taltavex.app

import com.taltavex.core.network.NetworkResult
import com.taltavex.core.network.RavenDirectoryPerson

/**
 * Directory search action bound to the given runtime.
 */
internal fun searchPeopleFor(runtime: RavenRuntime): suspend (String) -> NetworkResult<List<RavenDirectoryPerson>> = { query -> runtime.searchPeople(query) }
