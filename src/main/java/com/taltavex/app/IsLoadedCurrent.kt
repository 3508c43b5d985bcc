/*
 * Asks a loaded call preparation whether it is still current, suspending meanwhile.
 */
package com.taltavex.app

import com.taltavex.core.calls.LoadedCallPreparation

private suspend fun <T : Any> isLoadedCurrent(preparation: LoadedCallPreparation<T>): Boolean =
    preparation.isCurrent()
