/*
 * Holds an encrypted database key with its IV and version.
 */
package com.taltavex.core.database

data class WrappedDatabaseKey(
    val version: Int,
    val iv: ByteArray,
    val ciphertext: ByteArray,
)
