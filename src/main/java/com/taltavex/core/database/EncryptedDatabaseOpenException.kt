/*
 * IllegalStateException that records the EncryptedDatabaseOpenStage where opening failed.
 */
package com.taltavex.core.database

class EncryptedDatabaseOpenException(
    val stage: EncryptedDatabaseOpenStage,
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
