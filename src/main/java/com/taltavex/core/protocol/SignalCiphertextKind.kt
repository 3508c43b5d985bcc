/*
 * Tells the two ciphertext forms apart: pre-key messages and ordinary Signal messages.
 */
package com.taltavex.core.protocol

enum class SignalCiphertextKind { PRE_KEY, SIGNAL }
