/*
 * Accepts a purchase only if it is the expected plan with no offer and no installments, exactly
 * one one-month phase priced above zero, and a three-letter uppercase currency.
 */
package com.taltavex.app

import kotlin.Triple

internal object RavenMonthlyPlanRules {
    fun accepts(
        expectedPlan: String,
        plan: String,
        offerId: String?,
        installments: Boolean,
        phases: List<Triple<String, Int, Long>>,
        currency: String,
    ): Boolean =
        plan == expectedPlan && offerId == null && !installments &&
            phases.size == 1 && phases.single().first == "P1M" &&
            phases.single().second == 1 && phases.single().third > 0 &&
            currency.matches(Regex("[A-Z]{3}")) &&
            // Only USD prices are pinned to a fixed amount.
            (currency != "USD" || phases.single().third == 30_000_000L)
}
