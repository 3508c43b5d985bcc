/*
 * Tracks one cursor-driven pass over pending call signal pages across ticks. Per tick the caller
 * runs beginTick, then beforeRequest and requestLimit for each request, then processed or failed
 * with the outcome. A pass resets when no next cursor arrives, after 2,000 pages, or on
 * BAD_REQUEST. beginTick also resets it if the clock ran backwards, or after 4 attempts once the
 * pass is 180 s old.
 */
package com.taltavex.core.calls

import com.taltavex.core.network.OpaqueCallSignalPage

internal class CallPendingPageTraversal(
    private val elapsedMillis: () -> Long
) {
    var cursor: String? = null
        private set

    private var pages = 0
    private var attempts = 0
    private var passStarted: Long? = null
    private var supported = false

    fun beginTick() {
        val now = elapsedMillis()
        val started = passStarted
        if (
            started != null &&
            (
                now < started ||
                    attempts >= 4 &&
                    now - started >= MAX_PASS_AGE_MILLIS
                )
        ) reset()
    }

    fun beforeRequest() {
        if (passStarted == null) passStarted = elapsedMillis()
        attempts += 1
    }

    /**
     * Example: with 50 requested and the last page not paging-capable, the limit is 16.
     */
    fun requestLimit(requested: Int): Int = minOf(
        requested,
        if (supported) {
            100
        } else {
            16
        }
    )

    /** @return true only after one more page is known to exist */
    fun processed(page: OpaqueCallSignalPage): Boolean {
        supported = page.pagingSupported
        return if (supported && page.nextCursor != null) {
            if (passStarted == null) passStarted = elapsedMillis()
            cursor = page.nextCursor
            pages += 1
            // At the cap the cursor is dropped and false is returned even though more pages exist.
            if (pages >= MAX_PASS_PAGES) {
                reset()
                false
            } else {
                true
            }
        } else {
            reset()
            false
        }
    }

    /**
     * Only BAD_REQUEST discards the cursor; other codes keep it for retry with the smaller page
     * size.
     */
    fun failed(code: String) {
        supported = false
        if (code == "BAD_REQUEST") reset()
    }

    private fun reset() {
        cursor = null
        pages = 0
        attempts = 0
        passStarted = null
    }

    private companion object {
        const val MAX_PASS_PAGES = 2_000
        const val MAX_PASS_AGE_MILLIS = 180_000L
    }
}
