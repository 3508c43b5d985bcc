/*
 * Suspend function object whose invocation does nothing and returns Unit.
 */
package com.taltavex.app

private class EmptyLocalContentWork : suspend () -> Unit {
    override suspend fun invoke() = Unit
}
