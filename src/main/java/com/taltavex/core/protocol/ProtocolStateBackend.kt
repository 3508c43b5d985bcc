package com.taltavex.core.protocol

/**
 * Synchronous durable storage boundary used by the Signal stores, organised as namespaced key/value entries.
 */
interface ProtocolStateBackend {
    fun get(namespace: String, key: String): ByteArray?

    fun entries(namespace: String): List<ProtocolStateEntry>

    fun put(namespace: String, key: String, value: ByteArray)

    fun delete(namespace: String, key: String)

    fun deleteNamespace(namespace: String)

    /**
     * Runs block inside one transaction and returns its result.
     */
    fun <T> transaction(block: () -> T): T

    /**
     * True when both objects denote the same storage. Defaults to reference equality.
     */
    fun usesSameStorageAs(other: ProtocolStateBackend): Boolean = this === other
}
