/*
 * Holds the result of a media draft cleanup pass: file ids sorted into deleted, referenced and
 * retained sets, plus status flags that all default to false.
 */
package com.taltavex.core.messaging

data class MediaDraftCleanup(
    val deleted: Set<String> = emptySet(),
    val referenced: Set<String> = emptySet(),
    val retained: Set<String> = emptySet(),
    val referenceQueryFailed: Boolean = false,
    val reconciliationLimited: Boolean = false,
    val sweepComplete: Boolean = false,
    val transferBusy: Boolean = false,
    val ownerRetired: Boolean = false,
    val deferredRetry: Boolean = false,
)
