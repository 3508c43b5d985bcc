/*
 * Forwards an interrupted flag to the media bindings' setInterrupted and returns whatever that
 * call reports.
 */
package com.taltavex.app

import com.taltavex.core.calls.ConferencePlatformMediaBindings

private class PlatformInterruptSetter(
    private val bindings: ConferencePlatformMediaBindings,
) : Function1<Boolean, Boolean> {
    override fun invoke(interrupted: Boolean): Boolean =
        bindings.setInterrupted(interrupted)
}
