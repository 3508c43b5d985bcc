/*
 * Records which owner holds the traversal, its positive revision and its resume cursor, and checks
 * all three when constructed.
 */
package com.taltavex.core.network

data class IncomingCiphertextTraversalCheckpoint(
    val ownerId: String,
    val revision: Long,
    val cursor: String?,
) {
    init {
        ownerId.requireIncomingTraversalOwner()
        require(revision > 0) { "Invalid message traversal revision" }
        cursor?.requireIncomingCiphertextPageCursor()
    }

    /**
     * Leaves out the owner id and the cursor text, printing only the revision and whether a cursor
     * exists.
     */
    override fun toString(): String =
        "IncomingCiphertextTraversalCheckpoint(revision=$revision, hasCursor=${cursor != null})"
}
