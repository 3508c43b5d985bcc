/*
 * Billing settings in which the string fields default to empty. toString prints only availability
 * and hides enforcement, the product identifiers and the account binding.
 */
package com.taltavex.core.network

data class PlayBillingConfiguration(
    val available: Boolean,
    val enforcementEnabled: Boolean,
    val packageName: String = "",
    val productId: String = "",
    val basePlanId: String = "",
    val obfuscatedAccountId: String = "",
) {
    override fun toString(): String = "PlayBillingConfiguration(available=$available, accountBinding=[REDACTED])"
}
