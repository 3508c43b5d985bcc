/*
 * Labels whether an encrypted-database open failed at directory or open.
 */
package com.taltavex.core.database

enum class EncryptedDatabaseOpenStage { DIRECTORY, OPEN }
