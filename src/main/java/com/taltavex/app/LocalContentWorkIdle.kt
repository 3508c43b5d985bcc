package com.taltavex.app

// Local content work has nothing to wait for at this point.
private class LocalContentWorkIdle {
    /**
     * Returns at once, so callers awaiting idle local content never suspend.
     */
    suspend operator fun invoke() {
    }
}
