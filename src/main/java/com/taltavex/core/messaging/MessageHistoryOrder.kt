/*
 * Orders message history by creation time, then by message id compared as unsigned UTF-8 bytes;
 * the comparator sorts stored messages and compareHistory applies the same rule to cursors built
 * by historyCursor.
 */
package com.taltavex.core.messaging

internal val HISTORY_ORDER = Comparator<StoredMessage> { left, right ->
    val timeComparison = left.createdAtEpochMillis.compareTo(right.createdAtEpochMillis)
    if (timeComparison != 0) return@Comparator timeComparison
    val leftId = left.id.encodeToByteArray()
    val rightId = right.id.encodeToByteArray()
    for (index in 0 until minOf(leftId.size, rightId.size)) {
        // Masking with 0xff reads bytes unsigned, so a non-ASCII lead byte such as 0xC3 sorts
        // after "z" (0x7A).
        val comparison = (leftId[index].toInt() and 0xff)
            .compareTo(rightId[index].toInt() and 0xff)
        if (comparison != 0) return@Comparator comparison
    }
    // On a shared prefix the shorter id sorts first: "m1" before "m10".
    leftId.size.compareTo(rightId.size)
}

fun historyCursor(message: StoredMessage) = MessageHistoryCursor(message.createdAtEpochMillis, message.id)

internal fun compareHistory(left: MessageHistoryCursor, right: MessageHistoryCursor): Int {
    val timeComparison = left.createdAtEpochMillis.compareTo(right.createdAtEpochMillis)
    if (timeComparison != 0) return timeComparison
    val leftId = left.messageId.encodeToByteArray()
    val rightId = right.messageId.encodeToByteArray()
    for (index in 0 until minOf(leftId.size, rightId.size)) {
        val comparison = (leftId[index].toInt() and 0xff).compareTo(rightId[index].toInt() and 0xff)
        if (comparison != 0) return comparison
    }
    return leftId.size.compareTo(rightId.size)
}
