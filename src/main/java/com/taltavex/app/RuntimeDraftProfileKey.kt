/*
 * Key whose equality decides which draft owners may share a store.
 */
package com.taltavex.app

internal data class RuntimeDraftProfileKey(
    val endpoint: String,
    val accountId: String,
    val deviceId: Int,
)
