/*
 * Adapts an (index, item) key function to take only an index, reading the item from items.
 */
package com.solmedex.app

internal class TimelineItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
