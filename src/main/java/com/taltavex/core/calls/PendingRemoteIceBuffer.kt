/*
 * Buffers remote ICE candidates per sender device until one sender is chosen. add refuses rather
 * than evicts once the per-device or total cap is reached. drainSelected returns the chosen
 * sender's candidates in arrival order.
 */
package com.taltavex.core.calls

import com.taltavex.core.protocol.MessagingDeviceAddress

class PendingRemoteIceBuffer(
    private val maxPerDevice: Int = DEFAULT_MAX_PER_DEVICE,
    private val maxTotal: Int = DEFAULT_MAX_TOTAL,
) {
    private val candidates =
        mutableMapOf<MessagingDeviceAddress, ArrayDeque<CallSignalBody.IceCandidate>>()
    /**
     * Count across all queues, raised by add and reset to zero by clear.
     */
    private var total = 0

    init {
        require(maxPerDevice in 1..256) { "Invalid per-device ICE buffer capacity" }
        require(maxTotal in maxPerDevice..1024) { "Invalid total ICE buffer capacity" }
    }

    fun add(sender: MessagingDeviceAddress, candidate: CallSignalBody.IceCandidate): Boolean {
        // With the defaults, four devices holding 64 each reach 256, so a fifth device's candidate
        // is refused here.
        if (total >= maxTotal) return false
        val queue = candidates.getOrPut(sender) { ArrayDeque() }
        if (queue.size >= maxPerDevice) return false
        queue.addLast(candidate)
        total += 1
        return true
    }

    // Returns the selected sender's candidates; those buffered from other devices are discarded.
    fun drainSelected(sender: MessagingDeviceAddress): List<CallSignalBody.IceCandidate> =
        candidates.remove(sender).orEmpty().toList().also { clear() }

    fun clear() {
        candidates.clear()
        total = 0
    }

    fun size(): Int = total

    private companion object {
        const val DEFAULT_MAX_PER_DEVICE: Int = 64
        const val DEFAULT_MAX_TOTAL: Int = 256
    }
}
