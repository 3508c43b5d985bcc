/*
 * Exposes cancellation of a held call preparation as a suspending invoke operator.
 */
package com.taltavex.app

import com.taltavex.core.calls.CallPreparation

internal class CancelPreparation(
    private val preparation: CallPreparation<*>,
) {
    suspend operator fun invoke() {
        preparation.cancel()
    }
}
