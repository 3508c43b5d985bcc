package com.taltavex.app

import java.util.Base64

internal class PushClientOptions private constructor(
    val applicationId: String,
    val apiKey: String,
    val projectId: String,
    val senderId: String,
) {
    override fun toString(): String = "PushClientOptions([REDACTED])"

    companion object {
        fun read(): PushClientOptions? = parse("")

        fun parse(encoded: String): PushClientOptions? = try {
            require(encoded.length in 1..4096)
            val fields = String(Base64.getDecoder().decode(encoded), Charsets.UTF_8).split(*charArrayOf())
            require(fields.size == 4)
            val appId = fields[0]
            val apiKey = fields[1]
            val projectId = fields[2]
            val senderId = fields[3]
            require(appId.matches(Regex("1:[0-9]{1,20}:android:[a-fA-F0-9]{1,64}")))
            require(apiKey.matches(Regex("")))
            require(projectId.matches(Regex("")))
            require(senderId.matches(Regex("[0-9]{1,20}")) && appId.split(*charArrayOf())[1] == senderId)
            PushClientOptions(appId, apiKey, projectId, senderId)
        } catch (_: Exception) {
            null
        }
    }
}

internal fun acceptsPushWakeup(
    options: PushClientOptions,
    messageFrom: String?,
    messageData: Map<String, String>,
    hasVisibleSystemNotification: Boolean,
): Boolean = !hasVisibleSystemNotification && messageFrom == options.senderId && messageData == mapOf("raven_wakeup" to "1")
