/*
 * Minimal suspend contract for opening and closing a socket connection.
 */
package com.taltavex.core.network

interface RavenSocket {
    suspend fun connect()
    suspend fun disconnect()
}
