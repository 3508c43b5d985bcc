package com.taltavex.app

import com.taltavex.core.calls.LoadedCallPreparation

// A loaded preparation may only complete while the owner is open, authorized and the preparation is current.
internal fun RavenCallRuntimeOwner.completePreparationCheck(
    loaded: LoadedCallPreparation<*>
): suspend () -> Boolean = {
    !closed.get() &&
        !authorization.isAuthRequired &&
        loaded.isCurrent()
}
