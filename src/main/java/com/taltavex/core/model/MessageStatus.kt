/*
 * Lists message states, running from QUEUED through ENCRYPTING and SENDING to READ or FAILED.
 */
package com.taltavex.core.model

enum class MessageStatus { QUEUED, ENCRYPTING, SENDING, SENT, DELIVERED, READ, FAILED }
