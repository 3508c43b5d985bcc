/*
 * Loads all stored history entries; saves one entry, possibly throwing IOException.
 */
package com.taltavex.core.calls

import java.io.IOException

interface CallHistoryStore {
    fun load(): List<CallHistoryEntry>
    @Throws(IOException::class) fun save(entry: CallHistoryEntry)
}
