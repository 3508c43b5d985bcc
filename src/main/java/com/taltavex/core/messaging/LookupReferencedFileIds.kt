/*
 * Passes the file ids to the repository and returns its referenced-ids answer unchanged.
 */
package com.taltavex.core.messaging

private suspend fun lookupReferencedFileIds(
    repository: LocalChatRepository,
    fileIds: Set<String>,
): Set<String> = repository.referencedAttachmentFileIds(fileIds)
