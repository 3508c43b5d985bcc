/*
 * Declares how one backend session configuration is loaded, saved and cleared, plus a registration
 * check.
 */
package com.taltavex.core.network

interface BackendSessionStore {
    fun load(): BackendSessionConfiguration?
    fun save(configuration: BackendSessionConfiguration)
    fun clear()

    fun assertPublicRegistrationAllowed(profile: BackendProfileBinding)
}
