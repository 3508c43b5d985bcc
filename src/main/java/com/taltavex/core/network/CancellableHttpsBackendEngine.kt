package com.taltavex.core.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The one BackendHttpEngine, on HttpsURLConnection. Redirects are never followed, so a 3xx reaches
 * the caller as it came. Response bodies past maxResponseBytes fail the exchange with an
 * IOException. Cancelling the calling coroutine disconnects the connection, which ends a blocked
 * read or write.
 */
class CancellableHttpsBackendEngine(
    private val maxResponseBytes: Int = 4 * 1024 * 1024,
) : BackendHttpEngine {
    init {
        require(maxResponseBytes > 0) { "Response limit must be positive" }
    }

    override suspend fun execute(request: BackendHttpRequest): BackendHttpResponse {
        val url = URL(request.url)
        require(url.protocol.equals("https", ignoreCase = true)) { "Backend engine requires HTTPS" }
        val connection = url.openConnection() as HttpsURLConnection
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { connection.disconnect() }
            Dispatchers.IO.asExecutor().execute {
                // A call cancelled before this thread ran sends nothing; once it is cancelled, the
                // outcome of the blocked exchange is dropped.
                if (continuation.isActive) {
                    continuation.resumeWith(runCatching { exchange(connection, request) })
                }
            }
        }
    }

    private fun exchange(connection: HttpsURLConnection, request: BackendHttpRequest): BackendHttpResponse {
        try {
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.requestMethod = request.method.name
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // A POST or PUT always states its length, even when empty; a body goes with any method,
            // DELETE included.
            if (request.body.isNotEmpty() || request.method == BackendHttpMethod.POST || request.method == BackendHttpMethod.PUT) {
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(request.body.size)
                connection.outputStream.use { it.write(request.body) }
            }
            val statusCode = connection.responseCode
            // Read by index to keep the order the server sent; the null key is the status line.
            val headers = LinkedHashMap<String, MutableList<String>>()
            var index = 0
            while (true) {
                val value = connection.getHeaderField(index) ?: break
                connection.getHeaderFieldKey(index)?.let { headers.getOrPut(it) { mutableListOf() } += value }
                index += 1
            }
            if (connection.contentLengthLong > maxResponseBytes) {
                throw IOException("Backend response is too large")
            }
            val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use { readBounded(it) } ?: ByteArray(0)
            return BackendHttpResponse(statusCode, headers, body)
        } catch (failure: Throwable) {
            // A fully read response leaves the connection to keep-alive; a failed one is dropped.
            connection.disconnect()
            throw failure
        }
    }

    private fun readBounded(input: InputStream): ByteArray {
        val buffer = ByteArray(8 * 1024)
        val output = ByteArrayOutputStream()
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            if (output.size() + read > maxResponseBytes) {
                throw IOException("Backend response is too large")
            }
            output.write(buffer, 0, read)
        }
    }
}
