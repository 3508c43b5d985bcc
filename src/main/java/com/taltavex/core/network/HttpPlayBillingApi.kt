/*
 * Fetches billing configuration and subscription status from backend endpoints over an
 * authenticated transport and turns the JSON replies into typed values. Each request goes through
 * call. It refuses to send when isActive reports false, checks the status, headers and activity
 * again on the response, decodes the body with a size limit, then passes the object to an endpoint
 * parser. Parsers throw on missing, extra or wrongly typed fields, and call maps any such
 * exception to a failure code while letting cancellation propagate.
 */
package com.taltavex.core.network

import java.util.concurrent.CancellationException

import org.json.JSONObject

class HttpPlayBillingApi(
    private val session: BackendSessionConfiguration,
    private val transport: AuthenticatedBackendTransport,
    private val androidPackageName: String,
    private val isActive: () -> Boolean,
) : PlayBillingApi {
    override suspend fun configuration(): NetworkResult<PlayBillingConfiguration> = call(
        BackendHttpMethod.GET,
        "/v1/billing/config",
    ) { root ->
        val available = root.boolean("available")
        val enforcement = root.boolean("enforcementEnabled")
        // An unavailable reply must have enforcement off and only the two flag keys; any extra key
        // fails the whole reply.
        if (!available) {
            require(!enforcement)
            require(root.keys().asSequence().toSet() == setOf("available", "enforcementEnabled"))
            PlayBillingConfiguration(available = false, enforcementEnabled = false)
        } else {
            // An available reply must carry exactly these eight keys, no more and no fewer.
            require(root.keys().asSequence().toSet() == setOf("available", "enforcementEnabled", "packageName", "productId", "basePlanId", "obfuscatedAccountId", "billingPeriod", "referencePriceUSD"))
            val packageName = root.string("packageName")
            // The advertised package must equal this app's package and be a dotted lowercase name,
            // so "com.example.app" passes while "App" fails.
            require(packageName == androidPackageName && Regex("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+").matches(packageName))
            val product = root.string("productId")
            require(Regex("[a-z][a-z0-9_.-]{0,99}").matches(product))
            val plan = root.string("basePlanId")
            require(Regex("[a-z][a-z0-9-]{0,62}").matches(plan))
            val binding = root.string("obfuscatedAccountId")
            // The account binding must be exactly 64 lowercase hex characters.
            require(Regex("[a-f0-9]{64}").matches(binding))
            // Only a monthly period with a reference price of exactly 30 is accepted; a JSON 30.5
            // fails because number accepts only Int or Long.
            require(root.string("billingPeriod") == "P1M" && root.number("referencePriceUSD") == 30L)
            PlayBillingConfiguration(
                available = true,
                enforcementEnabled = enforcement,
                packageName = packageName,
                productId = product,
                basePlanId = plan,
                obfuscatedAccountId = binding,
            )
        }
    }

    override suspend fun status(): NetworkResult<PlaySubscriptionStatus> = call(
        BackendHttpMethod.GET,
        "/v1/billing/status",
    ) { parseStatus(it) }

    override suspend fun verify(purchaseToken: String): NetworkResult<PlaySubscriptionStatus> {
        // The token must be 1 to 4096 printable ASCII characters; a space (0x20) or any non-ASCII
        // character fails here with no network call.
        if (!(purchaseToken.isNotEmpty() && purchaseToken.length <= 4096 && purchaseToken.all { it.code in 0x21..0x7E })) {
            return NetworkResult.Failure("INVALID_PURCHASE")
        }
        // This buffer is zeroed by call's finally block once the request is done.
        val body = JSONObject().put("purchaseToken", purchaseToken).toString().toByteArray(Charsets.UTF_8)
        return call(BackendHttpMethod.POST, "/v1/billing/play/verify", body) { parseStatus(it) }
    }

    private suspend fun <T> call(
        method: BackendHttpMethod,
        path: String,
        body: ByteArray = ByteArray(0),
        parse: (JSONObject) -> T,
    ): NetworkResult<T> = try {
        // Activity is checked before sending and again after the response, so a reply that arrives
        // after the session ends is discarded.
        if (!isActive()) NetworkResult.Failure("AUTH_SESSION_MISMATCH")
        else when (val result = transport.execute(method, path, body, session = session)) {
            is NetworkResult.Failure -> result
            is NetworkResult.Success -> {
                require(isActive() && result.value.statusCode == 200)
                // single() throws when the header is absent or repeated; "application/json;
                // charset=utf-8" passes once parameters are dropped.
                require(result.value.header("Content-Type").single().substringBefore(';').trim().equals("application/json", ignoreCase = true))
                require(result.value.header("Cache-Control").single().split(',').any { it.trim().equals("no-store", ignoreCase = true) })
                val root = JSONObject(StrictAccountDeviceJson.decodeAndValidate(result.value.body, 8192))
                NetworkResult.Success(parse(root))
            }
        }
    } catch (error: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being turned into a failure result.
        throw error
    } catch (_: Exception) {
        // Any failed require, header lookup or parse error ends here as one generic failure code.
        NetworkResult.Failure("BILLING_UNAVAILABLE")
    } finally {
        // The request body may carry a purchase token; wipe it once the call is done.
        body.fill(0)
    }

    // Header names are matched case-insensitively and all their values are collected.
    private fun BackendHttpResponse.header(name: String): List<String> =
        headers.filterKeys { it.equals(name, ignoreCase = true) }.values.flatten()

    private fun parseStatus(root: JSONObject): PlaySubscriptionStatus {
        val fields = setOf("active", "state", "autoRenew", "testPurchase")
        val optional = setOf("expiresAtEpochMillis", "verifiedAtEpochMillis")
        val keys = root.keys().asSequence().toSet()
        // All four required keys must be present, and only the two timestamps may be added.
        require(keys.containsAll(fields) && keys.all { it in fields || it in optional })
        val active = root.boolean("active")
        val state = root.string("state")
        require(state in setOf("NONE", "REVOKED", "SUBSCRIPTION_STATE_PENDING", "SUBSCRIPTION_STATE_PENDING_PURCHASE_CANCELED", "SUBSCRIPTION_STATE_ACTIVE", "SUBSCRIPTION_STATE_IN_GRACE_PERIOD", "SUBSCRIPTION_STATE_ON_HOLD", "SUBSCRIPTION_STATE_PAUSED", "SUBSCRIPTION_STATE_CANCELED", "SUBSCRIPTION_STATE_EXPIRED"))
        val expiry = if (root.has("expiresAtEpochMillis")) root.number("expiresAtEpochMillis").also { require(it > 0L) } else null
        val verifiedAt = if (root.has("verifiedAtEpochMillis")) root.number("verifiedAtEpochMillis").also { require(it > 0L) } else null
        // An active status needs an active, grace or canceled state, both timestamps, and expiry
        // after verification, so expiry 1000 with verifiedAt 1000 fails; inactive statuses skip
        // this check.
        require(!active || (state in setOf("SUBSCRIPTION_STATE_ACTIVE", "SUBSCRIPTION_STATE_IN_GRACE_PERIOD", "SUBSCRIPTION_STATE_CANCELED") && expiry != null && verifiedAt != null && expiry > verifiedAt))
        return PlaySubscriptionStatus(
            active = active,
            state = state,
            expiresAtEpochMillis = expiry,
            verifiedAtEpochMillis = verifiedAt,
            autoRenew = root.boolean("autoRenew"),
            testPurchase = root.boolean("testPurchase"),
        )
    }

    /**
     * get throws when the key is missing and require throws on a wrong type, so values are never
     * coerced from other JSON types.
     */
    private fun JSONObject.string(name: String): String {
        val value = get(name)
        require(value is String)
        return value
    }
    private fun JSONObject.boolean(name: String): Boolean {
        val value = get(name)
        require(value is Boolean)
        return value
    }
    private fun JSONObject.number(name: String): Long {
        val value = get(name)
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }
}
