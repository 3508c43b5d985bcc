/*
 * Tells whether an ephemeral message body is text or an attachment.
 */
package com.taltavex.core.protocol

enum class EphemeralBodyKind { TEXT, ATTACHMENT }
