/*
 * Lists the three states a directory device can be in.
 */
package com.taltavex.core.network

enum class DirectoryDeviceStatus { ACTIVE, REVOKED, HIGH_RISK }
