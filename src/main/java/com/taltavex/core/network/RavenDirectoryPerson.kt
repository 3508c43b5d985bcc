/*
 * Directory entry giving an account's id, display name and active device count.
 */
package com.taltavex.core.network

data class RavenDirectoryPerson(
    val accountId: String,
    val displayName: String,
    val activeDeviceCount: Int
)
