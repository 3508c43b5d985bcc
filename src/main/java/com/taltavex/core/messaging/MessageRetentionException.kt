/*
 * Signals a retention failure that carries a string code, which also serves as its message.
 */
package com.taltavex.core.messaging

class MessageRetentionException(val code: String) : IllegalStateException(code)
