/*
 * Lists the five states a device link can be in.
 */
package com.taltavex.core.network

enum class DeviceLinkState { CREATED, PROVED, APPROVED, COMMITTED, ABORTED }
