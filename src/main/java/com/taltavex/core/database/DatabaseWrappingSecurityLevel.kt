/*
 * Four-valued enum naming a database key wrapping security level.
 */
package com.taltavex.core.database

enum class DatabaseWrappingSecurityLevel { STRONGBOX, HARDWARE_BACKED, SOFTWARE, UNKNOWN }
