/*
 * Wraps conference media bindings as a function that passes an interrupted flag to setInterrupted
 * and returns its result.
 */
package com.taltavex.app

import com.taltavex.core.calls.ConferencePlatformMediaBindings

private class ConferenceInterruptSetter(
    private val bindings: ConferencePlatformMediaBindings,
) : Function1<Boolean, Boolean> {
    override fun invoke(interrupted: Boolean): Boolean =
        bindings.setInterrupted(interrupted)
}
