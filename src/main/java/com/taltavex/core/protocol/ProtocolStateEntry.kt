/*
 * One namespaced backend record, holding its key and raw value bytes.
 */
package com.taltavex.core.protocol

data class ProtocolStateEntry(
    val key: String,
    val value: ByteArray,
)
