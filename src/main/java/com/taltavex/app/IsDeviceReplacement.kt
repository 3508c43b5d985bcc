package com.taltavex.app

// Always resolves false.
@Suppress("UNUSED_PARAMETER")
internal suspend fun isDeviceReplacement(accountId: String, deviceId: Int): Boolean = false
