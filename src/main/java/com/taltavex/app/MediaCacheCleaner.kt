/*
 * Returns the subset of the given namespace identifiers that the media references report as
 * referenced.
 */
package com.taltavex.app

internal class MediaCacheCleaner(
    private val references: RuntimeMediaReferences,
) {
    suspend operator fun invoke(namespaceIdentifiers: Set<String>): Set<String> =
        references.referenced(namespaceIdentifiers)
}
