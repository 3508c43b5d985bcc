/*
 * Supplies the current wall-clock time in epoch milliseconds, visible only within this file.
 */
package com.taltavex.core.calls

private object CurrentTimeMillisSupplier : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
