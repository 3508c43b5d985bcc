package com.taltavex.app

// Intentionally does nothing.
internal suspend fun ensureRuntimeStep() {
}
