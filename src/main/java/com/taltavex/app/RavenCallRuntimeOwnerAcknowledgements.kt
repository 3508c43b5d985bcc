package com.taltavex.app

// Wraps an acknowledgement block in a suspend step that runs it unchanged.
internal fun androidDurableCallSignalAcknowledgements(
    block: suspend () -> Unit
): suspend () -> Unit = { block() }
