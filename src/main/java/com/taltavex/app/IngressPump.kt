/*
 * Runs the given suspending pump once, inside the caller's coroutine.
 */
package com.taltavex.app

private suspend fun runIngressPump(pump: suspend () -> Unit) = pump()
