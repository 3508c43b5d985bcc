/*
 * Defines exactly three security modes: SECURE, PRIVATE and BLACK, with no extra data.
 */
package com.taltavex.core.model

enum class SecurityMode { SECURE, PRIVATE, BLACK }
