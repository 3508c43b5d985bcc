package com.taltavex.core.calls

import kotlinx.coroutines.sync.withLock

/**
 * The answer can change once the mutex is released.
 */
private suspend fun RuntimeCallCoordinator.reservedPreparationIsCurrent(
    ticket: RuntimeCallCoordinator.PreparationTicket,
): Boolean = mutex.withLock { isPreparationCurrent(ticket) }
