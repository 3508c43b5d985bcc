package com.taltavex.core.protocol

/**
 * The two kinds of Signal ciphertext: PRE_KEY and SIGNAL.
 */
internal enum class SignalCiphertextKind { PRE_KEY, SIGNAL }
