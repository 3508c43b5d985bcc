/*
 * Turns a JSON provisioning package into an object holding an endpoint, account id, device id,
 * expiry time and bearer token bytes. parse checks the text size, the exact set of keys, each
 * field's type and each value's range. It then builds a BackendSessionConfiguration so that the
 * endpoint and token are checked together before the package is created. The token bytes stay
 * private and are passed on only through toSessionConfiguration.
 */
package com.taltavex.core.network

import org.json.JSONObject

class BackendProvisioningPackage private constructor(
    val endpointUrl: String,
    val accountId: String,
    val deviceId: Int,
    val expiresAtEpochMillis: Long,
    private val rawBearerToken: ByteArray
) {
    fun toSessionConfiguration(): BackendSessionConfiguration = BackendSessionConfiguration.create(
        endpointUrl = endpointUrl,
        accountId = accountId,
        deviceId = deviceId,
        rawBearerToken = rawBearerToken
    )

    override fun toString(): String = "BackendProvisioningPackage(" +
        "endpointUrl=$endpointUrl, accountId=$accountId, deviceId=$deviceId, " +
        "expiresAtEpochMillis=$expiresAtEpochMillis, bearer=[REDACTED])"

    companion object {
        /**
         * Ninety days in milliseconds: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000, which is too
         * large for Int, so every factor is a Long.
         */
        private const val MAX_SESSION_LIFETIME_MILLIS = 90L * 24L * 60L * 60L * 1_000L

        /**
         * The clock is a parameter so callers can fix "now"; checks that fail through require
         * throw IllegalArgumentException.
         */
        fun parse(rawJson: String, nowEpochMillis: Long = System.currentTimeMillis()): BackendProvisioningPackage {
            // Length counts UTF-16 chars, not bytes; 2 allows the shortest object "{}" and the
            // upper bound is 32,768 chars.
            require(rawJson.length in 2..32 * 1024) { "Invalid provisioning package size" }
            val json = try {
                JSONObject(rawJson)
            } catch (e: Exception) {
                throw IllegalArgumentException("Invalid provisioning package JSON")
            }
            val allowed = setOf("endpointUrl", "accountId", "deviceId", "bearerToken", "expiresAtEpochMillis")
            // The keys must equal this set exactly, so a missing field and an extra field both
            // fail.
            require(json.keys().asSequence().toSet() == allowed) {
                "Invalid provisioning package fields"
            }
            val endpoint = requireString(json, "endpointUrl")
            val account = requireString(json, "accountId")
            val token = requireString(json, "bearerToken")
            val device = requireInt(json, "deviceId")
            val expiresAt = requireLong(json, "expiresAtEpochMillis")
            // Only surrounding whitespace is rejected here; the endpoint's format is checked later
            // by BackendEndpoint.https inside create.
            require(endpoint == endpoint.trim()) { "Invalid provisioning endpoint" }
            // Requiring an already-trimmed value keeps the stored account id equal to the one that
            // create trims.
            require(account == account.trim() && account.isNotBlank() && account.length <= 128) {
                "Invalid provisioning account id"
            }
            require(device > 0) { "Invalid provisioning device id" }
            // The expiry must fall in (now, now + 90 days]; with now = 1,000, an expiresAt of
            // 1,000 fails here.
            require(expiresAt > nowEpochMillis) { "Provisioning package is expired" }
            require(expiresAt - nowEpochMillis <= MAX_SESSION_LIFETIME_MILLIS) {
                "Provisioning expiry is outside the accepted lifetime"
            }
            val tokenBytes = token.toByteArray(Charsets.UTF_8)
            return try {
                // Validates the full session configuration before accepting the package.
                BackendSessionConfiguration.create(endpoint, account, device, tokenBytes)
                BackendProvisioningPackage(
                    endpointUrl = endpoint,
                    accountId = account,
                    deviceId = device,
                    expiresAtEpochMillis = expiresAt,
                    rawBearerToken = tokenBytes.copyOf()
                )
            } finally {
                // This runs on success and on failure, so the temporary token bytes never outlive
                // the call.
                tokenBytes.fill(0)
            }
        }

        private fun requireString(json: JSONObject, key: String): String {
            // No coercion is done: a number or JSON null for a string field fails.
            return json.get(key) as? String ?: throw IllegalArgumentException("Invalid provisioning field type: $key")
        }

        private fun requireInt(json: JSONObject, key: String): Int {
            // Only Int and Long values pass; a decimal such as 3.0 or a quoted number is rejected.
            return when (val value = json.get(key)) {
                is Int -> value
                is Long -> {
                    // A Long is narrowed only when it fits, so 3,000,000,000 fails instead of
                    // wrapping.
                    require(value in Int.MIN_VALUE..Int.MAX_VALUE) { "Invalid provisioning integer: $key" }
                    value.toInt()
                }
                else -> throw IllegalArgumentException("Invalid provisioning field type: $key")
            }
        }

        private fun requireLong(json: JSONObject, key: String): Long {
            return when (val value = json.get(key)) {
                is Int -> value.toLong()
                is Long -> value
                else -> throw IllegalArgumentException("Invalid provisioning field type: $key")
            }
        }
    }
}
