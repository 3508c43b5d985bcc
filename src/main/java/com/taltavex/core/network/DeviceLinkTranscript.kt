/*
 * Builds and parses a single-line text payload carrying a device-link scope, the backend URL and
 * the grant secret. payload() writes the fields as JSON, base64url-encodes them without padding
 * and adds a fixed prefix. parse() reverses this: it requires the canonical encoding, exactly the
 * nine known keys, and a backend URL equal to the expected endpoint. Both directions limit the
 * string to 2048 printable ASCII characters.
 */
package com.taltavex.core.network

import java.util.Base64
import org.json.JSONObject

class DeviceLinkTranscript(
    val endpointUrl: String,
    val scope: DeviceLinkScope,
    internal val secret: DeviceLinkSecret,
) {
    /**
     * Encodes the transcript, including the grant secret, as a prefixed base64url string.
     */
    fun payload(): String {
        val encoded = JSONObject()
            .put("protocolVersion", scope.protocolVersion)
            .put("backendUrl", endpointUrl)
            .put("linkId", scope.linkId)
            .put("accountId", scope.accountId)
            .put("sourceDeviceId", scope.sourceDeviceId)
            .put("targetDeviceId", scope.targetDeviceId)
            .put("expiresAtEpochMillis", scope.expiresAtEpochMillis)
            .put("directoryRevision", scope.directoryRevision)
            .put("grantSecretBase64", secret.canonicalBase64())
            .toString()
        // The finished string is checked after it is built, so payload() applies the same length
        // and character limits that parse() enforces. A result longer than 2048 characters, or
        // containing a character outside 0x21..0x7E, throws IllegalArgumentException.
        return (PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(encoded.encodeToByteArray()))
            .also {
                require(it.length <= 2048)
                require(it.all { character -> character.code in 0x21..0x7E })
            }
    }

    /**
     * Keeps the secret and scope out of logs and string interpolation.
     */
    override fun toString(): String = "DeviceLinkTranscript([REDACTED])"

    companion object {
        private const val PREFIX = "ravendevicelink:v1:"
        fun parse(payload: String, expectedEndpoint: BackendEndpoint): DeviceLinkTranscript {
            require(payload.length <= 2048 &&
                payload.startsWith(PREFIX) && payload.all { it.code in 0x21..0x7E })
            val encodedPayload = payload.removePrefix(PREFIX)
            val decoded = Base64.getUrlDecoder().decode(encodedPayload)
            try {
                // Re-encoding the decoded bytes and comparing them to the input rejects padded or
                // other non-canonical base64url. This leaves only one accepted text form per
                // transcript.
                require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == encodedPayload)
                val json = StrictAccountDeviceJson.decodeAndValidate(decoded, 2048)
                val jsonObject = JSONObject(json)
                // Missing or extra keys fail here, before any value is read.
                require(jsonObject.keys().asSequence().toSet() == setOf("protocolVersion", "backendUrl", "linkId",
                    "accountId", "sourceDeviceId", "targetDeviceId", "expiresAtEpochMillis", "directoryRevision",
                    "grantSecretBase64"))
                require(jsonObject.stringValue("backendUrl") == expectedEndpoint.baseUrl)
                val source = jsonObject.numberValue("sourceDeviceId")
                val target = jsonObject.numberValue("targetDeviceId")
                // Ids are read as Long so they can be range-checked before toInt(). For example, 0
                // or 2147483648 fails.
                require(source in 1L..Int.MAX_VALUE.toLong() && target in 1L..Int.MAX_VALUE.toLong())
                return DeviceLinkTranscript(
                    endpointUrl = expectedEndpoint.baseUrl,
                    scope = DeviceLinkScope(jsonObject.stringValue("linkId"), jsonObject.stringValue("accountId"),
                        source.toInt(), target.toInt(), jsonObject.numberValue("expiresAtEpochMillis"),
                        jsonObject.stringValue("directoryRevision"), jsonObject.stringValue("protocolVersion")),
                    secret = DeviceLinkSecret.fromCanonicalBase64(jsonObject.stringValue("grantSecretBase64")),
                )
            } finally {
                // Clears the decoded bytes, which include the secret, whether parsing returns or
                // throws.
                decoded.fill(0)
            }
        }

        /**
         * A missing or non-string value throws IllegalStateException, while the other checks throw
         * IllegalArgumentException.
         */
        private fun JSONObject.stringValue(name: String): String = this[name] as? String
            ?: throw IllegalStateException("Invalid device link")

        private fun JSONObject.numberValue(name: String): Long {
            val value = this[name]
            // Only Int or Long values pass, so 1.0 or "1" is rejected.
            require(value is Int || value is Long)
            return (value as Number).toLong()
        }
    }
}
