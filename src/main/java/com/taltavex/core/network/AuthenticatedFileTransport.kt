/*
 * Moves encrypted file data to and from the backend through an AuthenticatedBackendTransport, with
 * calls to reserve a file, upload a chunk, complete a file and download a chunk. Each method
 * checks the file id before sending any request. Any failed NetworkResult becomes a
 * FileTransferException carrying the failure's code.
 */
package com.taltavex.core.network

import org.json.JSONObject

class AuthenticatedFileTransport(
    private val transport: AuthenticatedBackendTransport,
) : OpaqueFileTransport {
    override suspend fun reserve(
        fileId: String,
        recipientAccountId: String,
        ciphertextBytes: Long,
        chunkCount: Int,
    ) {
        requireId(fileId)
        // The sizes declared here are sent as JSON, encoded to UTF-8 bytes.
        val body = JSONObject()
            .put("fileId", fileId)
            .put("recipientAccountId", recipientAccountId)
            .put("ciphertextBytes", ciphertextBytes)
            .put("chunkCount", chunkCount)
        transport.execute(
            method = BackendHttpMethod.POST,
            path = "/v1/files",
            body = body.toString().encodeToByteArray(),
        ).requireSuccess()
    }

    override suspend fun putChunk(fileId: String, index: Int, ciphertext: ByteArray) {
        requireId(fileId)
        // Chunk index must be below 256; chunk ciphertext must be 29..262172 bytes.
        require(index in 0 until 256 && ciphertext.size in 29 until 262173)
        transport.execute(
            method = BackendHttpMethod.PUT,
            path = "/v1/files/$fileId/chunks/$index",
            body = ciphertext,
            contentType = "application/octet-stream",
        ).requireSuccess()
    }

    override suspend fun complete(fileId: String) {
        requireId(fileId)
        transport.execute(
            method = BackendHttpMethod.POST,
            path = "/v1/files/$fileId/complete",
        ).requireSuccess()
    }

    override suspend fun getChunk(fileId: String, index: Int): ByteArray {
        requireId(fileId)
        require(index in 0 until 256)
        val response = transport.execute(
            method = BackendHttpMethod.GET,
            path = "/v1/files/$fileId/chunks/$index",
        ).requireSuccess()
        // A downloaded chunk must fit the same 29..262172 byte range as an upload, so a body of 28
        // bytes throws INVALID_FILE_CHUNK instead of being returned.
        if (response.body.size !in 29 until 262173) {
            throw FileTransferException("INVALID_FILE_CHUNK")
        }
        return response.body
    }

    /**
     * The anchored pattern accepts exactly 32 lowercase hex characters, so a 31-character or
     * uppercase id throws IllegalArgumentException, and only hex characters ever reach the request
     * paths.
     */
    private fun requireId(id: String) = require(id.matches(Regex("^[0-9a-f]{32}$")))

    /**
     * Callers get either the response or an exception, never a Failure value.
     */
    private fun NetworkResult<BackendHttpResponse>.requireSuccess(): BackendHttpResponse =
        when (this) {
            is NetworkResult.Success -> value
            is NetworkResult.Failure -> throw FileTransferException(code)
        }
}
