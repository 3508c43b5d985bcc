/*
 * Suspend function object whose every invocation reports false without doing work.
 */
package com.taltavex.app

private class DisabledLocalContentWork : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = false
}
