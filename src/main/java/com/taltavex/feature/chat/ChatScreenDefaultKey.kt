/*
 * A key function that returns null for every input, whatever the item.
 */
package com.taltavex.feature.chat

object ChatScreenDefaultKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
