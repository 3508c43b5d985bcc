/*
 * Adapts an item-based content-type function into an index-based one by looking up items[index].
 */
package com.taltavex.feature.chat

class ChatScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any? =
            contentType.invoke(items[index])
}
