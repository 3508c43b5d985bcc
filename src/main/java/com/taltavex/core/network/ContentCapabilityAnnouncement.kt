/*
 * Account and device pair returned when a content capability is announced.
 */
package com.taltavex.core.network

data class ContentCapabilityAnnouncement(
    val accountId: String,
    val deviceId: Int,
)
