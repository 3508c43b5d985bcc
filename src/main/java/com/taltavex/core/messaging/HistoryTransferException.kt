/*
 * A runtime error carrying a string code, also used as its message.
 */
package com.taltavex.core.messaging

class HistoryTransferException(val code: String) : IllegalStateException(code)
