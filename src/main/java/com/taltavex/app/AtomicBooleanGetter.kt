/*
 * Reads the current value of a shared atomic flag on each invocation.
 */
package com.taltavex.app

import java.util.concurrent.atomic.AtomicBoolean

private class AtomicBooleanGetter(
    private val ownerAdmission: AtomicBoolean,
) : () -> Boolean {
    override fun invoke(): Boolean = ownerAdmission.get()
}
