/*
 * Enumerates the three security levels the server can attest.
 */
package com.taltavex.core.network

enum class ServerAttestedSecurityLevel { STRONGBOX, TRUSTED_ENVIRONMENT, SOFTWARE }
