/*
 * Holds draft owners plus suspend close, refresh and activate hooks; mediaDrafts defaults to null
 * and activate to a no-op.
 */
package com.taltavex.app

internal data class RuntimeReplacementTarget(
    val drafts: RuntimeDraftOwner,
    val close: suspend () -> Unit,
    val refreshLocalState: suspend () -> Unit,
    val mediaDrafts: RuntimeMediaDraftOwner? = null,
    val activate: suspend () -> Unit = {},
)
