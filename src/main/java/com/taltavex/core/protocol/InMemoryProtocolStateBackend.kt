/*
 * Keeps protocol state in memory, keyed by a namespace and key pair, with every operation holding
 * one shared lock. Byte arrays are copied on the way in and on the way out, so callers cannot
 * change stored state through arrays they hold. transaction runs its block under the same lock
 * and, if the block throws, restores a deep copy of the state taken before it ran.
 */
package com.taltavex.core.protocol

internal class InMemoryProtocolStateBackend : ProtocolStateBackend {
    private val state = LinkedHashMap<Pair<String, String>, ByteArray>()
    private val lock = Any()

    override fun get(namespace: String, key: String): ByteArray? = synchronized(lock) {
        state[namespace to key]?.copyOf()
    }

    override fun put(namespace: String, key: String, value: ByteArray) = synchronized(lock) {
        state[namespace to key] = value.copyOf()
    }

    override fun delete(namespace: String, key: String) {
        synchronized(lock) {
            state.remove(namespace to key)
        }
    }

    override fun deleteNamespace(namespace: String) {
        synchronized(lock) {
            state.keys.removeAll { it.first == namespace }
        }
    }

    /**
     * Entries come back sorted by key, not in insertion order, and an unknown namespace yields an
     * empty list.
     */
    override fun entries(namespace: String): List<ProtocolStateEntry> = synchronized(lock) {
        state
            .asSequence()
            .filter { it.key.first == namespace }
            .map { ProtocolStateEntry(it.key.second, it.value.copyOf()) }
            .sortedBy { it.key }
            .toList()
    }

    /**
     * JVM monitors are reentrant, so the block may call get, put and the other methods of this
     * backend without deadlocking.
     */
    override fun <T> transaction(block: () -> T): T = synchronized(lock) {
        val snapshot = LinkedHashMap<Pair<String, String>, ByteArray>(state.size).also { copy ->
            state.forEach { (key, value) -> copy[key] = value.copyOf() }
        }
        try {
            block()
        } catch (error: Throwable) {
            // Roll back to the snapshot taken before the block ran.
            state.clear()
            snapshot.forEach { (key, value) -> state[key] = value.copyOf() }
            throw error
        }
    }
}
