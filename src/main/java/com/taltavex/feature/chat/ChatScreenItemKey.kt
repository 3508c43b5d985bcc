/*
 * Turns an item-based key function into an index-based one. The index must lie within items.
 */
package com.taltavex.feature.chat

class ChatScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
            key.invoke(items[index])
}
